/*
 * Draws one pager page and turns touches into zoom and scroll state. On each frame, layoutPage
 * gets the layout from the callbacks, fits it into the view less the reader's margins and applies
 * the zoom. onDraw then clamps the offsets, places the page and draws it with its gallery rects. A
 * ScaleGestureDetector and a GestureDetector share one Gestures listener, which changes zoom and
 * the offsets and asks for a redraw. Nothing is drawn until setCallbacks has supplied a layout
 * whose left is set.
 */
package com.obnomex.pdf.engine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.obnomex.p4p.media.MediaItem;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.TileCallbacks;

import java.util.ArrayList;
import java.util.List;

/**
 * The page view of one pager page: it fits the page (or spread) of its fragment into the view,
 * draws it from the tiles of the tile manager, and takes taps (media, overlay), double taps and
 * pinches (zoom) and drags of a zoomed page. Drags of an unzoomed page are left to the pager.
 */
public class PdfView extends View implements TileCallbacks {

    /**
     * Upper bound used by zoomBy. The lower bound is 1, so zoom stays within 1 to 4.
     */
    public static final float MAX_ZOOM = 4f;

    /**
     * Media regions drawn over the page. Each scroll and fling is offered to them before the page
     * itself.
     */
    public List<GalleryRect> galleryRects = new ArrayList<GalleryRect>();

    private PdfViewContract callbacks;
    private boolean leading;
    private boolean ready;
    /**
     * Set by a drag of a zoomed page. It is cleared by the up or cancel that ends the drag, which
     * also reports onScrollStop.
     */
    private boolean scrolling;
    /**
     * True between onScaleBegin and onScaleEnd. onDraw passes its negation to drawPage, so drawing
     * differs during a pinch.
     */
    private boolean zooming;
    /**
     * A value of 1 means unzoomed. isZoomed, scrolling and dragging act only above 1.
     */
    private float zoom = 1f;
    /** Scroll position of a zoomed page, in zoomed page pixels. */
    private float offsetX, offsetY;
    /** Where the page's origin was drawn on the last frame. */
    private float originX, originY;
    /**
     * getViewRect reuses this object, so each call returns the same Rect refilled with the current
     * size.
     */
    private final Rect viewRect = new Rect();
    private GestureDetector gestures;
    private ScaleGestureDetector scaler;

    public PdfView(final Context context) {
        super(context);
        setup(context);
    }

    public PdfView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    /**
     * Resets the state shared by all page views when a reader is set up.
     */
    public static void init() {
        GalleryRect.setCurrent(null);
    }

    private void setup(final Context context) {
        // Both detectors feed one listener, so pinches, double taps and drags all change the same
        // zoom and offsets.
        final Gestures g = new Gestures();
        gestures = new GestureDetector(context, g);
        gestures.setOnDoubleTapListener(g);
        scaler = new ScaleGestureDetector(context, g);
    }

    public final void setCallbacks(final PdfViewContract callbacks) {
        this.callbacks = callbacks;
    }

    public final void setLeading(final boolean leading) {
        this.leading = leading;
        postInvalidate();
    }

    /**
     * True once the page has been laid out and drawn.
     */
    public final boolean isReady() {
        return ready;
    }

    public final boolean isScrolling() {
        return scrolling;
    }

    public final boolean isZooming() {
        return zooming;
    }

    public final boolean isZoomed() {
        return zoom > 1f;
    }

    public final PdfPageTileManager getTileManager() {
        // Without callbacks, the reader's shared tile manager is used.
        return callbacks != null ? callbacks.getDocument() : PdfReaderActivity.getTileManager();
    }

    public final List<MediaItem> getMediaForPage(final int rawPageIdx) {
        return callbacks == null ? null : callbacks.getPageLinks(rawPageIdx);
    }

    public final void addGalleryRect(final GalleryRect rect) {
        galleryRects.add(rect);
    }

    public final Rect getViewRect() {
        viewRect.set(0, 0, getWidth(), getHeight());
        return viewRect;
    }

    /**
     * Back to the unzoomed page.
     */
    public final void refresh() {
        zoom = 1f;
        offsetX = 0;
        offsetY = 0;
        postInvalidate();
    }

    /**
     * A zoomed page scrolls down by nine tenths of the view, then to the next column.
     */
    public final void scrollForward() {
        scrollBy(0.9f);
    }

    public final void scrollBack() {
        scrollBy(-0.9f);
    }

    private void scrollBy(final float screens) {
        final PdfViewPage page = layoutPage();
        // An unlaid or unzoomed page has nothing to scroll, so the call does nothing.
        if (page == null || !isZoomed()) {
            return;
        }
        final float step = getHeight() * screens;
        final float maxY = page.zoomedBoundsF.height() - getHeight();
        // Worked example: view height 1000, zoomed page height 2500, so maxY is 1500. Forward
        // steps of 900 give 900, then 1800, clamped to 1500. The next forward call finds offsetY
        // not below maxY, so it moves offsetX by nine tenths of the width and sets offsetY to 0.
        // Going back mirrors this and lands at the bottom of the previous column.
        if ((screens > 0 && offsetY < maxY) || (screens < 0 && offsetY > 0)) {
            offsetY += step;
        } else {
            offsetX += getWidth() * screens;
            offsetY = screens > 0 ? 0 : maxY;
        }
        // The column jump can pass the page's side edge, and clamp pulls it back. In the last
        // column, a forward call at the bottom therefore returns to the top of that same column.
        clamp(page);
        invalidate();
    }

    @Override
    public final void onTileLoaded(final Tile tile) {
        // postInvalidate queues the redraw on the UI thread, whatever thread reports the tile.
        postInvalidate();
    }

    /**
     * Fits the page into the view less the reader's margins, then applies the zoom.
     */
    private PdfViewPage layoutPage() {
        final PdfViewPage page = callbacks == null ? null : callbacks.getLayout();
        if (page == null || page.left == null || getWidth() <= 0 || getHeight() <= 0) {
            return null;
        }
        int side = 0, top = 0, bottom = 0;
        final PdfReaderActivity reader = PdfReaderActivity.getInstance();
        if (reader != null) {
            side = reader.getPageMarginSide();
            top = reader.getPageMarginTop();
            bottom = reader.getPageMarginBottom();
        }
        // Math.max keeps the fit area at least 1 pixel when the margins exceed the view.
        final int width = Math.max(1, getWidth() - 2 * side);
        final int height = Math.max(1, getHeight() - top - bottom);
        // The page is fitted to the width first. If the resulting height overflows, it is refitted
        // to the height, so the whole page shows at zoom 1. Example: a 1000 x 800 area and a page
        // measuring 1400 high at width 1000 is refitted to height 800.
        if (page.measureHeight(width, false) > height) {
            page.measureWidth(height);
        }
        page.setZoom(zoom, zoom > 1f);
        return page;
    }

    private void clamp(final PdfViewPage page) {
        // Each offset stays between 0 and the amount by which the zoomed page exceeds the view.
        // When the page is smaller than the view, the max with 0 wins and the offset is 0.
        offsetX = Math.max(0, Math.min(offsetX, page.zoomedBoundsF.width() - getWidth()));
        offsetY = Math.max(0, Math.min(offsetY, page.zoomedBoundsF.height() - getHeight()));
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        final PdfViewPage page = layoutPage();
        if (page == null) {
            return;
        }
        // Drags and zoomBy change the offsets without bounds, so they are clamped here before use.
        clamp(page);
        final float width = page.zoomedBoundsF.width();
        final float height = page.zoomedBoundsF.height();
        // A page smaller than the view is centred; a larger one is shown from the scroll offset.
        originX = width < getWidth() ? (getWidth() - width) / 2f : -offsetX;
        originY = height < getHeight() ? (getHeight() - height) / 2f : -offsetY;
        canvas.save();
        canvas.translate(originX, originY);
        page.drawPage(canvas, this, !zooming, false);
        boolean animating = false;
        for (int i = 0; i < galleryRects.size(); i++) {
            // If any gallery rect is still animating, another frame is scheduled 20 ms later, so
            // the animation continues without touches.
            animating |= galleryRects.get(i).draw(canvas, this);
        }
        canvas.restore();
        ready = true;
        if (animating) {
            postInvalidateDelayed(20);
        }
    }

    @Override
    public boolean canScrollHorizontally(final int direction) {
        final PdfViewPage page = callbacks == null ? null : callbacks.getLayout();
        if (page == null || !isZoomed()) {
            return false;
        }
        // A zoomed page reports whether it can still move that way. Returning false at an edge, or
        // when unzoomed, lets the pager take the horizontal swipe.
        return direction < 0 ? offsetX > 0 : offsetX < page.zoomedBoundsF.width() - getWidth();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Both detectors see every event, the scaler first.
        scaler.onTouchEvent(event);
        gestures.onTouchEvent(event);
        final int action = event.getActionMasked();
        // Only the end of a gesture stops gallery drags and ends a page drag.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            for (int i = 0; i < galleryRects.size(); i++) {
                galleryRects.get(i).stopDragging();
            }
            if (scrolling) {
                scrolling = false;
                if (callbacks != null) {
                    callbacks.onScrollStop();
                }
            }
            invalidate();
        }
        // Returning true claims the gesture, so its later move and up events come to this view.
        return true;
    }

    /**
     * A tap on page media opens it; a tap elsewhere shows or hides the reader's overlay.
     */
    final void onTap(final float x, final float y) {
        final PdfViewPage page = callbacks == null ? null : callbacks.getLayout();
        final PdfReaderActivity reader = PdfReaderActivity.getInstance();
        if (page == null || reader == null) {
            return;
        }
        // Subtracting the last frame's origin turns view coordinates into page coordinates,
        // matching the translate in onDraw.
        final List<MediaItem> links = page.getLinksAt(callbacks, x - originX, y - originY);
        if (!links.isEmpty()) {
            callbacks.setSelection(links);
        } else if (reader.isOverlayShown()) {
            reader.requestHideOverlay();
        } else {
            reader.requestOverlay();
        }
    }

    /**
     * Zooms by factor around the view point fx/fy.
     */
    final void zoomBy(final float factor, final float fx, final float fy) {
        // Example: zoom 3 and factor 2 give 6, clamped to 4. The applied factor is then 4/3, and
        // the offsets scale by that rather than by 2.
        final float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
        final float applied = newZoom / zoom;
        // The page point under the focus stays under it.
        offsetX = (offsetX + fx) * applied - fx;
        offsetY = (offsetY + fy) * applied - fy;
        zoom = newZoom;
        // At zoom 1 the offsets are reset, so onDraw centres the page again.
        if (zoom == 1f) {
            offsetX = 0;
            offsetY = 0;
        }
        invalidate();
    }

    private final class Gestures extends GestureDetector.SimpleOnGestureListener
            implements ScaleGestureDetector.OnScaleGestureListener {

        @Override
        public boolean onDown(final MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(final MotionEvent e) {
            // This fires only after the double-tap timeout, so a double tap does not also toggle
            // the overlay.
            onTap(e.getX(), e.getY());
            return true;
        }

        @Override
        public boolean onDoubleTap(final MotionEvent e) {
            // On a zoomed page, the factor 1/zoom returns exactly to 1. On an unzoomed page, the
            // zoom doubles around the tap point.
            zoomBy(isZoomed() ? 1f / zoom : 2f, e.getX(), e.getY());
            return true;
        }

        @Override
        public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float dx, final float dy) {
            // Gallery rects get the drag first, with the negated origin as the page offset. The
            // first one that takes it ends the handling.
            for (int i = 0; i < galleryRects.size(); i++) {
                if (galleryRects.get(i).onScroll(-originX, -originY, e2, dx)) {
                    invalidate();
                    return true;
                }
            }
            // Unzoomed drags return false, leaving the pager free to turn the page.
            if (!isZoomed()) {
                return false;
            }
            scrolling = true;
            // At the page's side edge the pager may take the drag and turn the page.
            if (Math.abs(dy) > Math.abs(dx) || canScrollHorizontally(dx > 0 ? 1 : -1)) {
                // Mostly vertical drags, or horizontal ones with room left, keep the parent from
                // intercepting. Otherwise the pager may take over.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            // The drag distances go straight into the offsets, and the next onDraw clamps them.
            offsetX += dx;
            offsetY += dy;
            invalidate();
            return true;
        }

        @Override
        public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float vx, final float vy) {
            for (int i = 0; i < galleryRects.size(); i++) {
                if (galleryRects.get(i).onFling(-originX, -originY, e2, vx)) {
                    invalidate();
                    return true;
                }
            }
            // A zoomed page has no fling of its own. Only gallery rects use flings.
            return false;
        }

        @Override
        public boolean onScaleBegin(final ScaleGestureDetector detector) {
            zooming = true;
            // The pager is kept from intercepting for the whole pinch.
            getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        }

        @Override
        public boolean onScale(final ScaleGestureDetector detector) {
            zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            return true;
        }

        @Override
        public void onScaleEnd(final ScaleGestureDetector detector) {
            // Clearing the flag and redrawing lets the page be drawn again with drawPage's flag
            // set to true.
            zooming = false;
            invalidate();
        }
    }
}
