/*
 * Lays out, scales and draws one document page inside a horizontal strip of pages, using tiles
 * rendered in the background. computeScale must run before layoutPage, because layoutPage reads
 * and mutates the bounds, scaledBounds and scaleRatio that computeScale creates. computeFit takes
 * the main tile from the document's tile pool, and in fit mode 0 also a preview tile and a zoom
 * tile. drawPage picks the best finished tile each frame and draws link icons over it. The pool
 * reports back through tileReady and removeTile, which clear slots or resume the controller.
 */
package com.obnomex.doc.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.List;

import com.obnomex.p4p.media.IconOverlay;
import com.obnomex.p4p.media.MediaCache;
import com.obnomex.p4p.media.MediaItem;
import com.obnomex.p4p.media.ArticleHtmlMedia;
import pl.selratec.fakt.DrawableIdHolder;

final class PdfPage implements TileOwner {

    private DocumentRenderer document;

    private Tile renderTask;
    private Tile overlayTask;
    private Tile preloadTask;

    private int pageIndex = -1;

    private int pageWidth;
    private int pageHeight;
    private float initialScale;

    private int fitWidthPx = -1;
    private int fitHeightPx = -1;
    private int fitMode = -1;
    private float fitScale;
    private Rect fitRect;

    private Rect viewRect = new Rect();
    private RectF viewRectF = new RectF();
    private Rect roundedViewRect = new Rect();

    private Rect visibleRect = new Rect();


    private float scale;
    private boolean hasGap = false;
    private boolean fitPage = true;

    private boolean spread = false;
    private boolean spreadRight = false;

    private Rect bounds;
    private Rect scaledBounds;
    private PointF boundsCenter;
    private PointF boundsCenterAlt;
    private PointF scaledCenter;
    private PointF scaledCenterAlt;
    private float scaleRatio;

    private Paint paint = new Paint();

    /**
     * Process-wide bounds shared by every page; setLimits changes them.
     */
    private static int sMinLimit = 0;
    private static int sMaxLimit = Integer.MAX_VALUE;

    /**
     * Passing -1 for either argument keeps that bound's current value.
     */
    public static void setLimits(int min, int max) {
        if (min != -1)
            sMinLimit = min;
        if (max != -1)
            sMaxLimit = max;
    }

    public PdfPage(DocumentRenderer document, int pageIndex2, int pageWidth, int pageHeight, float initialScale) {
        this.document = document;
        this.pageIndex = pageIndex2;
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.initialScale = initialScale;
        // A page whose initial scale is below 1 is treated as fit-to-page, which later selects
        // single-width rather than double-width fit areas.
        this.fitPage = (initialScale < 1.0f);
    }


    public boolean isFitPage() {
        return fitPage;
    }

    /**
     * Portrait views use params.pageHeight minus the view height as the vertical excess, and
     * landscape views use params.pageWidth; e.g. portrait view 1000x1600 with params.pageHeight
     * 1800 gives diffH 200, so the fit area is 1600 high. Resets scale to 1, so the later page gap
     * and scaleBoundsCenter factors start from 1.
     */
    public void computeScale(AnimationParams params, Rect viewRect) {
        int diffH = 0;
        if (viewRect.width() < viewRect.height()) {
            // portrait
            diffH = params.pageHeight - viewRect.height();
        } else {
            // landscape
            diffH = params.pageWidth - viewRect.height();

        }

        this.scale = 1.0f;
        if (params.enabled && !fitPage) {
            // When the spread option is enabled and the page is not fit-to-page, the fit area is
            // twice as wide, leaving room for two pages side by side.
            bounds = createFitRect(params.pageWidth * 2, params.pageHeight - (diffH));
        } else {
            bounds = createFitRect(params.pageWidth, params.pageHeight - (diffH));
        }

        if (params.visible) {
            if (fitPage) {
                // A height of 32767 is effectively unbounded, so only the width argument limits
                // this fit.
                this.scaledBounds = createFitRect(params.pageHeight, 32767);
                // scaleRatio converts layout bounds to scaled bounds; e.g. widths 300 and 450 give
                // 1.5. A zero-width bounds yields Infinity or NaN.
                this.scaleRatio = (float) scaledBounds.width() / (float) bounds.width();
            } else {
                this.scaledBounds = createFitRect(params.pageHeight * 2, 32767);
                this.scaleRatio = (float) scaledBounds.width() / (float) bounds.width();
            }
        } else {
            this.scaledBounds = createFitRect(params.pageHeight, params.pageWidth - (diffH));
            this.scaleRatio = (float) scaledBounds.width() / (float) bounds.width();
        }
    }


    /**
     * Takes the smaller of the height ratio and the width ratio so the page fits both ways; e.g.
     * page 600x800 in area 300x1000: 1000/800=1.25, 300/600=0.5, so 0.5 gives 300x400 at origin
     * 0,0.
     */
    public Rect createFitRect(int areaW, int areaH) {
        float newScaleW = (float) areaH / pageHeight;
        float newScaleH = (float) areaW / pageWidth;

        float newScale = Math.min(newScaleW, newScaleH);

        int newWidth = Math.round(pageWidth * newScale);
        int newHeight = Math.round(pageHeight * newScale);

        Rect outRect = new Rect();
        outRect.set(0, 0, newWidth, newHeight);

        return outRect;
    }

    /**
     * Scales the laid-out viewRect by the viewport zoom into viewRectF and its rounded copy, e.g.
     * left/right 100..400 at zoom 2 become 200..800. Synchronized together with the getters so a
     * reader never sees half-updated rectangles.
     */
    public synchronized RectF updateViewRect(ViewportState params) {
        viewRectF.set(viewRect);

        viewRectF.top *= params.getScale();
        viewRectF.bottom *= params.getScale();

        viewRectF.left *= params.getScale();
        viewRectF.right *= params.getScale();


        roundedViewRect.set(Math.round(viewRectF.left), Math.round(viewRectF.top), Math.round(viewRectF.right), Math.round(viewRectF.bottom));

        return viewRectF;
    }

    /**
     * Resizes the page keeping its aspect ratio; e.g. 600x800 to height 400 gives width
     * round(400*600/800)=300. The double cast keeps the product out of int overflow.
     */
    public void setPageHeight(int pageHeightTarget) {
        if (pageHeight != pageHeightTarget) {
            long newWidth = Math.round((double) pageHeightTarget * pageWidth / pageHeight);
            pageHeight = pageHeightTarget;
            pageWidth = (int) newWidth;
        }

    }


    /**
     * Draws in document coordinates shifted so the visible rect's top-left lands at the canvas
     * origin. Always returns true.
     */
    public boolean drawPage(Canvas canvas, ViewportState params) {
        AnimationParams animation = params.docViewer.settings;

        visibleRect.set(params.getViewRect());

        int offsetX = -(visibleRect.left - 0);
        int offsetY = -(visibleRect.top - 0);

        canvas.save();

        canvas.translate(offsetX, offsetY);


        if (renderTask != null && !renderTask.isPending() && !renderTask.isRendering()) {

            boolean drawn = false;

            if (overlayTask != null) {
                // The zoom tile is used only when its scale equals the current zoom exactly, it
                // has finished, and it covers the visible area.
                if (overlayTask.getScale() == params.getScale() && !overlayTask.isPending() && !overlayTask.isRendering() && (overlayTask.containsRect(visibleRect) || overlayTask.containsRect(roundedViewRect))) {
                    overlayTask.drawTo(canvas, viewRectF);
                    drawn = true;
                } else if (!overlayTask.isRendering() && params.getState() == ViewportState.DRAGGING) {
                    // During a drag a stale or misplaced zoom tile is cancelled and re-queued for
                    // the current zoom and visible area; meanwhile this frame falls back to the
                    // preview or main tile.
                    if (overlayTask.getScale() != params.getScale() || !overlayTask.containsRect(visibleRect)) {
                        // re-render the overlay tile for the current zoom and visible area
                        overlayTask.cancelRender();
                        overlayTask.assignPageZoomed(this, params.getScale(), visibleRect);
                        overlayTask.queueRender();
                    }
                }
            }


            if (!drawn) {
                // The preview tile is used only when the zoom is not below animation.previewMinScale and
                // the preview has finished rendering. Otherwise the main tile is drawn.
                if (!(params.getScale() < animation.previewMinScale) && preloadTask != null && !preloadTask.isPending() && !preloadTask.isRendering()) {
                    preloadTask.drawTo(canvas, viewRectF);
                } else {

                    renderTask.drawTo(canvas, viewRectF);
                }
            }


        } else {
            // No finished main tile yet: a white page rectangle with the settings label centred on
            // it stands in.
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setAntiAlias(true);
            paint.setStrokeWidth(0);
            paint.setColor(Color.WHITE);

            canvas.drawRect(viewRectF, paint);

            paint.setStrokeWidth(4);
            paint.setColor(Color.BLACK);

            // Only this last stroke width and colour take effect for the label text.
            paint.setStrokeWidth(2);
            paint.setColor(Color.LTGRAY);

            paint.setTextSize(60 * params.getScale());
            paint.setTextAlign(Paint.Align.CENTER);

            if (document != null && document.controller != null && document.controller.settings != null) {
                canvas.save();

                // Clipping keeps a long label from spilling outside the page rectangle.
                canvas.clipRect(viewRectF);
                canvas.drawText(document.controller.settings.label, viewRectF.centerX(), viewRectF.centerY(), paint);

                canvas.restore();
            }

        }
        canvas.restore();


        // Links are drawn after the restore, so the translation is added to each rectangle by
        // hand.
        List<MediaItem> links = params.getLinksForPage(pageIndex);

        if (links != null) {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setAntiAlias(true);
            paint.setStrokeWidth(0);
            paint.setColor(Color.GREEN);
            paint.setAlpha(150);

            for (MediaItem l : links) {

                // Link bounds are scaled to the current page size and then moved to the page's
                // position on screen.
                RectF rect = l.scaleBounds(viewRectF.width(), viewRectF.height());
                rect.offset(viewRectF.left + offsetX, viewRectF.top + offsetY);

                IconOverlay icon = MediaCache.getInstance().getIcon(l.getMediaType(), animation.highDensity);
                // When no icon exists or it fails to draw, HTML article links draw nothing; other
                // links get the off-icon placeholder bitmap at their top-left corner.
                if (icon == null || !icon.draw(canvas, rect)) {
                    if (l instanceof ArticleHtmlMedia) {
                        continue;
                    }
                    Bitmap img = MediaCache.getInstance().loadPlaceholder(DrawableIdHolder.iconOff);

                    if (img != null) {
                        canvas.drawBitmap(img, rect.left, rect.top, null);
                    }

                }

            }
        }
        return true;
    }

    /**
     * Clears every slot that holds the given tile, so a tile shared by two slots is dropped from
     * both. Always returns false.
     */
    @Override
    public boolean removeTile(Tile tile) {
        if (tile == renderTask) {
            renderTask = null;
        }
        if (tile == preloadTask) {
            preloadTask = null;
        }
        if (tile == overlayTask) {
            overlayTask = null;
        }
        return false;
    }


    /**
     * The main and preview tiles always resume the controller when ready; any other tile does so
     * only if it covers the visible area. A tile outside that area that is still pending is queued
     * again.
     */
    @Override
    public void tileReady(Tile tile) {
        if (renderTask == tile) {
            document.controller.resume();
        } else if (preloadTask == tile) {
            document.controller.resume();
        } else if (tile.containsRect(visibleRect) || tile.containsRect(roundedViewRect)) {
            document.controller.resume();
        } else if (tile.isPending()) {
            tile.queueRender();
        }
    }


    /**
     * Fits the page into rect like createFitRect and stores the fitted size. The fitMode argument,
     * not the field, sets the main tile's priority and gates the extra tiles.
     */
    public void computeFit(Rect rect, AnimationParams params, int fitMode) {
        float newScaleW = (float) rect.height() / pageHeight;
        float newScaleH = (float) rect.width() / pageWidth;

        float newScale = Math.min(newScaleW, newScaleH);

        this.fitWidthPx = Math.round(pageWidth * newScale);
        this.fitHeightPx = Math.round(pageHeight * newScale);

        fitRect = params.computeBounds(fitWidthPx, fitHeightPx);

        // Averages the horizontal and vertical ratios between the bounds from params and the
        // fitted size; e.g. fitted 300x400 and bounds 600x800 give (2+2)/2=2.
        fitScale = (((float) fitRect.width() / fitWidthPx + (float) fitRect.height() / fitHeightPx) / 2);

        // The main tile is requested only once; if the pool returns null the slot stays empty and
        // the next call tries again.
        if (renderTask == null) {

            renderTask = document.getTilePool().obtainTile(this);
            if (renderTask != null) {
                renderTask.priority = fitMode;
                renderTask.queueRender();
            }
        }


        // Only fit mode 0 gets the preview tile and the zoom tile that drawPage prefers.
        if (fitMode == 0) {

            if (preloadTask == null) {
                preloadTask = document.getTilePool().getPreviewTile(this);
                if (preloadTask != null) {
                    preloadTask.queueRender();
                }
            }

            if (overlayTask == null) {
                overlayTask = document.getTilePool().getZoomTile();
            }
        }

    }

    public boolean hasPreviousPage() {
        return pageIndex > 0;
    }

    public boolean hasNextPage() {
        return pageIndex < document.countPages() - 1;
    }

    public PdfPage getPreviousPage() {
        return hasPreviousPage() ? document.getPage(pageIndex - 1) : null;
    }

    public PdfPage getNextPage() {
        return hasNextPage() ? document.getPage(pageIndex + 1) : null;
    }


    public int getPageIndex() {
        return pageIndex;
    }

    /**
     * Appends this page to the right of rect: rect is mutated so its right edge ends at this page,
     * ready for the next page. Requires computeScale to have run.
     */
    public void layoutPage(Rect rect, AnimationParams params, boolean hasGap, boolean spread, boolean spreadRight) {


        this.hasGap = hasGap;
        this.spread = spread;

        this.spreadRight = spreadRight;


        float scale = this.scale;
        int pageGap = 0;

        this.fitWidthPx = (int) bounds.width();
        this.fitHeightPx = (int) bounds.height();


        if (hasGap) {
            // page gap
            pageGap = Math.round(scale * 30.0f);
        }

        // Half the vertical slack centres the page; e.g. rect 1000 high and page 800 gives 100
        // above and below.
        int diffY = (int) (rect.height() - fitHeightPx) >> 1;


        if (diffY > 0) {
            viewRect.top = rect.top + diffY;
            viewRect.bottom = rect.bottom - diffY;

        } else {
            // A page taller than rect grows rect instead; e.g. rect 600 high and page 800: diffY
            // is -100 and rect grows 100 each way to 800.
            rect.top += diffY;
            rect.bottom -= diffY;

            viewRect.top = rect.top;
            viewRect.bottom = rect.bottom;
        }


        viewRect.left = rect.right + pageGap;
        viewRect.right = viewRect.left + fitWidthPx;

        rect.right = viewRect.right;


        bounds.set(viewRect);
        this.scaledBounds.set(viewRect);


        // Each edge is multiplied by scaleRatio and truncated back to int, e.g. 100 at 1.5 becomes
        // 150.
        scaledBounds.left *= this.scaleRatio;
        scaledBounds.top *= this.scaleRatio;
        scaledBounds.right *= this.scaleRatio;
        scaledBounds.bottom *= this.scaleRatio;

        if (!fitPage && params.enabled) {
            // For double-width spreads the two centres lie a quarter of the width left and right
            // of the middle, e.g. bounds 0..800 give x 200 and 600.
            this.boundsCenter = new PointF(bounds.exactCenterX() - bounds.width() / 4.0f, bounds.exactCenterY());
            this.boundsCenterAlt = new PointF(bounds.exactCenterX() + bounds.width() / 4.0f, bounds.exactCenterY());
        } else {
            this.boundsCenter = new PointF(bounds.exactCenterX(), bounds.exactCenterY());
            this.boundsCenterAlt = this.boundsCenter;
        }


        if (params.visible) {
            if (fitPage) {
                this.scaledCenter = new PointF(scaledBounds.exactCenterX(), scaledBounds.exactCenterY());
                this.scaledCenterAlt = scaledCenter;
            } else {
                this.scaledCenter = new PointF(scaledBounds.exactCenterX() - scaledBounds.width() / 4.0f, scaledBounds.exactCenterY());
                this.scaledCenterAlt = new PointF(scaledBounds.exactCenterX() + scaledBounds.width() / 4.0f, scaledBounds.exactCenterY());
            }
        } else {
            // A page in a spread anchors its scaled centre on the edge it shares with its
            // neighbour: right edge for a right-hand page, left edge otherwise.
            if (this.spread) {
                if (spreadRight) {
                    this.scaledCenter = new PointF(scaledBounds.right, scaledBounds.exactCenterY());
                    this.scaledCenterAlt = this.scaledCenter;
                } else {
                    this.scaledCenter = new PointF(scaledBounds.left, scaledBounds.exactCenterY());
                    this.scaledCenterAlt = this.scaledCenter;
                }
            } else {
                this.scaledCenter = new PointF(scaledBounds.exactCenterX(), scaledBounds.exactCenterY());
                this.scaledCenterAlt = this.scaledCenter;
            }
        }
    }


    @Override
    public String toString() {
        return "PDFPage [mPageW=" + pageWidth + ", mPageH=" + pageHeight + ", mPageFitW=" + fitWidthPx + ", mPageFitH=" + fitHeightPx + ", mCurrFitMode=" + fitMode + "]";
    }


    public Rect getViewRect() {
        return viewRect;
    }


    public float getFitScale() {
        return fitScale;
    }


    public int getPageWidth() {
        return pageWidth;
    }


    public int getPageHeight() {
        return pageHeight;
    }

    public boolean isSpreadRight() {
        return spread && spreadRight;
    }

    public boolean isSpreadLeft() {
        return spread && !spreadRight;
    }


    public boolean isSpread() {
        return spread;
    }


    public synchronized RectF getViewRectF() {
        return viewRectF;
    }


    public synchronized Rect getRoundedViewRect() {
        return roundedViewRect;
    }

    public Rect getBounds() {
        return this.bounds;
    }

    public PointF getBoundsCenter() {
        return this.boundsCenter;
    }

    public PointF getBoundsCenterAlt() {
        return this.boundsCenterAlt;
    }


    public PointF getScaledCenter() {
        return this.scaledCenter;
    }

    public PointF getScaledCenterAlt() {
        return this.scaledCenterAlt;
    }

    /**
     * Divides by the page's own scale (1 after computeScale), e.g. centre (200,300) at scale 2
     * gives (400,600).
     */
    public PointF scaleBoundsCenter(float scale) {
        float factor = scale / this.getScale();

        return new PointF(this.boundsCenter.x * factor, this.boundsCenter.y * factor);
    }

    public PointF scaleBoundsCenterAlt(float scale) {
        float factor = scale / this.getScale();

        return new PointF(this.boundsCenterAlt.x * factor, this.boundsCenterAlt.y * factor);
    }


    /**
     * Divides by scaleRatio first, so passing scaleRatio itself returns the scaled centre
     * unchanged.
     */
    public PointF scaleScaledCenter(float scale) {
        float factor = scale / this.getScaleRatio();

        return new PointF(this.scaledCenter.x * factor, this.scaledCenter.y * factor);
    }

    public PointF scaleScaledCenterAlt(float scale) {
        float factor = scale / this.getScaleRatio();

        return new PointF(this.scaledCenterAlt.x * factor, this.scaledCenterAlt.y * factor);
    }

    public float getScale() {
        return scale;
    }

    public Rect getScaledBounds() {
        return scaledBounds;
    }

    public float getScaleRatio() {
        return scaleRatio;
    }


    /**
     * Same min-ratio fit as createFitRect, but writes the fitted size into the given rect and
     * returns that same object.
     */
    @Override
    public final Rect clipRect(Rect in) {
        float newScaleW = (float) in.height() / pageHeight;
        float newScaleH = (float) in.width() / pageWidth;

        float newScale = Math.min(newScaleW, newScaleH);

        in.set(0, 0, Math.round(pageWidth * newScale), Math.round(pageHeight * newScale));

        return in;
    }


    /**
     * Reports whether the main render tile is held.
     */
    public boolean hasOverlayTask() {
        return this.renderTask != null;
    }

}
