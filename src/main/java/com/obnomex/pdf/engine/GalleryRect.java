/*
 * Draws a media item's image files as a horizontal strip of pages that the user can swipe, either
 * inside the item's page rectangle or over the whole canvas in single-page mode. Touch input
 * arrives through hitTest, onScroll, onFling and stopDragging. Scrolling moves scrollOffset
 * directly while dragging, and a fling changes pageIndex and with it targetOffset. Each draw lays
 * out the rectangle, draws the current page and its neighbours from tiles fetched through the
 * view's tile manager, then eases scrollOffset toward targetOffset. It returns true while the two
 * still differ, so the caller keeps redrawing.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.io.File;
import java.util.ArrayList;

public class GalleryRect extends RectF {

    /**
     * Canvas size seen by the previous draw; if it changes, the next draw snaps the scroll to its
     * target instead of animating.
     */
    private int lastCanvasWidth;
    private int lastCanvasHeight;
    /**
     * One instance shared across the process, set and read only through setCurrent and getCurrent.
     */
    private static GalleryRect current = null;
    private com.obnomex.p4p.media.MediaItem media;
    /**
     * Image files in display order: the single file of a file item, the array of a gallery item,
     * and empty for any other media type.
     */
    private ArrayList<File> files = new ArrayList<File>();
    /**
     * Destination rectangle reused for every tile: layoutBitmap overwrites it, and draw then
     * shifts it into place.
     */
    private RectF drawRect = new RectF();
    private int pageIndex = 0;
    /**
     * Horizontal scroll in pixels, where page n starts at n*width(); with width 300, page 2 starts
     * at 600.
     */
    private float scrollOffset = 0;
    private float targetOffset;
    private static Paint paint;
    private boolean dragging = false;
    private boolean singlePage;
    /**
     * True until the first draw, which sets both offsets to the start page so the strip opens on
     * pageIndex without animating.
     */
    private boolean initialState = true;
    Matrix matrix = new Matrix();


    public GalleryRect(boolean singlePage, com.obnomex.p4p.media.MediaItem media) {
        this.singlePage = singlePage;
        loadFiles(media);
    }

    /**
     * Always builds a single-page rect, whatever singlePage is passed, and opens on displayIdx
     * only when it is a valid file index; otherwise it opens on page 0.
     */
    public GalleryRect(boolean singlePage, com.obnomex.p4p.media.MediaItem media, int displayIdx) {
        this.singlePage = true;
        loadFiles(media);
        if (displayIdx >= 0 && displayIdx < files.size()) {
            pageIndex = displayIdx;
        }
    }

    public static GalleryRect getCurrent() {
        return current;
    }

    /**
     * Fits the bitmap inside this rect with its aspect ratio kept, anchored at left/top; callers
     * centre it afterwards. Example: a 400x200 bitmap in a 300x300 rect has ratio 2 > 1, so
     * drawRect becomes 300 wide and 200*300/400 = 150 tall.
     */
    private void layoutBitmap(Bitmap tile) {
        float bitmapRatio = (float) tile.getWidth() / tile.getHeight();
        float targetRatio = width() / height();
        if (bitmapRatio > targetRatio) {
            drawRect.set(left, top, left + width(), top + tile.getHeight() * width() / tile.getWidth());
        } else {
            drawRect.set(left, top, left + tile.getWidth() * height() / tile.getHeight(), top + height());
        }
    }

    private void loadFiles(com.obnomex.p4p.media.MediaItem media) {
        this.media = media;
        if (media instanceof com.obnomex.p4p.media.FileMedia) {
            files.add(((com.obnomex.p4p.media.FileMedia) media).getFile());
        }
        else if (media instanceof com.obnomex.p4p.media.GalleryMedia) {
            File arr[] = ((com.obnomex.p4p.media.GalleryMedia) media).getFiles();
            for (int i = 0; i < arr.length; i++) {
                files.add(arr[i]);
            }
        }
    }

    public final static void setCurrent(GalleryRect current) {
        GalleryRect.current = current;
    }

    private float getPageOffset() {
        return width() * pageIndex;
    }

    private float getMaxOffset() {
        // Lets a drag overshoot half a page past the start of the last page; with 3 files and
        // width 300 the limit is 600 + 150 = 750.
        return width() * (files.size() - 1) + 0.5f * width();
    }

    public final boolean hitTest(float xOffset, float yOffset, MotionEvent event) {
        // In single-page mode the rect covers the canvas's own coordinates, so the document scroll
        // offsets must not shift the touch point.
        if (singlePage) {
            xOffset = 0;
            yOffset = 0;
        }
        return contains(xOffset + event.getX(), yOffset + event.getY());
    }

    /**
     * Clamps scrollOffset to [-width/2, getMaxOffset()], half a page of overscroll at each end,
     * and sets dragging so draw stops easing until stopDragging is called.
     */
    public final boolean onScroll(float xOffset, float yOffset, MotionEvent event, float delta) {
        if (singlePage) {
            xOffset = 0;
            yOffset = 0;
        }
        if (contains(xOffset + event.getX(), yOffset + event.getY())) {
            dragging = true;
            scrollOffset += delta;
            if (scrollOffset > getMaxOffset()) scrollOffset = getMaxOffset();
            if (scrollOffset < width() * -0.5f) scrollOffset = width() * -0.5f;
            return true;
        } else {
            return false;
        }
    }

    public final boolean draw(Canvas canvas, PdfView view) {

        canvas.save();

        boolean requestLayout = false;
        // A canvas resize requests a layout, so the scroll jumps to its target instead of sliding.
        if (lastCanvasWidth != canvas.getWidth() || lastCanvasHeight != canvas.getHeight()) {
            requestLayout = true;
        }
        else {
            requestLayout = false;
        }

        if (singlePage) {
            // Single-page mode takes the canvas clip bounds as its rect and dims the whole canvas
            // with semi-transparent black behind the image.
            canvas.clipRect(0, 0, canvas.getWidth(), canvas.getHeight());
            set(canvas.getClipBounds());
            canvas.drawARGB(100, 0, 0, 0);
        } else {
            // In in-page mode this replaces the canvas-size check: layout is requested only when
            // the item's page rect changed size.
            requestLayout = (media.getPageRect().width() != width() || media.getPageRect().height() != height());
            set(media.getPageRect());
            canvas.clipRect(this);
        }

        lastCanvasWidth = canvas.getWidth();
        lastCanvasHeight = canvas.getHeight();

        if (initialState) {
            initialState = false;
            scrollOffset = getPageOffset();
            targetOffset = getPageOffset();
        }
        // A single file is centred with no scrolling, and pageIndex and offsets play no part.
        if (files.size() == 1) {
            Tile tile = view.getTileManager().requestFileTile(files.get(0), media.getIndex(), view.getViewRect().width(), view.getViewRect().height(), view);
            if (tile != null) {
                layoutBitmap(tile.getBitmap());
                // Centres the fitted bitmap vertically: a 300x150 drawRect in a 300x300 rect gets
                // offsetY 75.
                float offsetY = (height() - drawRect.height()) / 2;
                float offsetX = Math.abs(drawRect.width() - width()) / 2;
                drawRect.offset(offsetX - 0.5f, offsetY - 0.5f);
                canvas.drawBitmap(tile.getBitmap(), tile.getSourceRect(), drawRect, paint);
            }
        } else {

            canvas.save();
            int totalOfs = (int) scrollOffset;
            // Rounds the scroll to the nearest page. With width 301 (packs 300) and scrollOffset
            // 760, idx is 2 and rest is 160 > 150, so idx becomes 3 and is then clamped to the
            // last file.
            int packs = ((int) width() - 1);
            int idx = (totalOfs / packs);
            int rest = totalOfs % packs;
            if (rest > packs >> 1) idx++;
            if (idx >= files.size()) idx = files.size() - 1;
            if (idx < 0) idx = 0;
            // The target comes from pageIndex, not idx; idx only chooses which three tiles to draw
            // around the visible position.
            targetOffset = getPageOffset();

            if (requestLayout) {
                scrollOffset = targetOffset;
            }

            // Shifts the canvas so that page n, drawn at x = n*width(), appears at the rect's left
            // edge when scrollOffset equals n*width().
            canvas.translate(-scrollOffset, 0);
            // The neighbours are drawn before the current page, so the current page paints over
            // any overlap.
            if (idx > 0) {
                Tile prev = view.getTileManager().requestFileTile(files.get(idx - 1), media.getIndex(), view.getViewRect().width(), view.getViewRect().height(), view);
                if (prev != null) {
                    layoutBitmap(prev.getBitmap());
                    float offsetY = (height() - drawRect.height()) / 2;
                    float offsetX = Math.abs(drawRect.width() - width()) / 2;
                    drawRect.offset(offsetX + (idx - 1) * width() - 0.5f, offsetY - 0.5f);
                    canvas.drawBitmap(prev.getBitmap(), prev.getSourceRect(), drawRect, paint);
                }
            }
            if (idx < files.size() - 1) {
                Tile next = view.getTileManager().requestFileTile(files.get(idx + 1), media.getIndex(), view.getViewRect().width(), view.getViewRect().height(), view);
                if (next != null) {
                    layoutBitmap(next.getBitmap());
                    float offsetY = (height() - drawRect.height()) / 2;
                    float offsetX = Math.abs(drawRect.width() - width()) / 2;
                    drawRect.offset(offsetX + (idx + 1) * width() - 0.5f, offsetY - 0.5f);
                    canvas.drawBitmap(next.getBitmap(), next.getSourceRect(), drawRect, paint);
                }
            }
            Tile tile = view.getTileManager().requestFileTile(files.get(idx), media.getIndex(), view.getViewRect().width(), view.getViewRect().height(), view);
            if (tile != null) {
                layoutBitmap(tile.getBitmap());
                float offsetY = (height() - drawRect.height()) / 2;
                float offsetX = Math.abs(drawRect.width() - width()) / 2;
                drawRect.offset(offsetX + idx * width() - 0.5f, offsetY - 0.5f);
                canvas.drawBitmap(tile.getBitmap(), tile.getSourceRect(), drawRect, paint);
            }
            canvas.restore();
        }

        canvas.restore();

        // Computed before easing, so the frame that snaps to the target still reports dirty and
        // one more redraw follows.
        boolean dirty = scrollOffset != targetOffset;
        if (!dragging) {
            float d = targetOffset - scrollOffset;
            // Moves 20% of the remaining gap per frame and snaps once the gap is under 1% of
            // width; with width 300, a gap of 100 shrinks 80, 64, 51… until it is below 3.
            scrollOffset += d * 0.2;
            if (Math.abs(d) < 0.01 * width()) scrollOffset = targetOffset;
        }

        return dirty;
    }

    public final void stopDragging() {
        dragging = false;
    }

    /**
     * A negative velocity (swipe left) advances and a positive one goes back, with no change at
     * either end. scrollOffset is left alone, so draw animates the move.
     */
    public final boolean onFling(float xOffset, float yOffset, MotionEvent event, float velocityX) {
        if (singlePage) {
            xOffset = 0;
            yOffset = 0;
        }
        if (contains(xOffset + event.getX(), yOffset + event.getY())) {
            if (velocityX < 0 && pageIndex < files.size() - 1) pageIndex++;
            if (velocityX > 0 && pageIndex > 0) pageIndex--;

            targetOffset = getPageOffset();

            return true;
        } else return false;
    }

    public final com.obnomex.p4p.media.MediaItem getMedia() {
        return media;
    }

    public final boolean isSinglePage() {
        return singlePage;
    }

    public final int getPageIndex() {
        return pageIndex;
    }

    /**
     * Two rects are equal when they share the same media instance (by reference) and the same
     * mode.
     */
    public boolean equals(Object other) {
        if (other != null && other instanceof GalleryRect) {
            GalleryRect otherRect = (GalleryRect) other;
            return otherRect.media == media && otherRect.singlePage == singlePage;
        } else return false;
    }
}
