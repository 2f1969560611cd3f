/*
 * Draws one PDF page onto a canvas at a fit scale and zoom, picking the sharpest tile the tile
 * manager has ready and then painting media overlays and the selected search hit on top. Callers
 * set the fit size with setScaledWidth or setScaledHeight, which fix viewBounds, and then setZoom,
 * which derives zoomBounds from them. draw reads both, and zoomBounds changes only in setZoom, so
 * the zoom must be set again after every rescale. A page is backed either by a PdfDocument, whose
 * per-page source is fetched lazily, or by a PdfSource given directly.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.obnomex.p4p.media.ArticleHtmlMedia;
import com.obnomex.p4p.media.BlackBoxMedia;
import com.obnomex.p4p.media.EmbeddedGalleryMedia;
import com.obnomex.p4p.media.IconOverlay;
import com.obnomex.p4p.media.MediaCache;
import com.obnomex.p4p.media.MediaItem;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.search.SearchResultAdapter;
import com.obnomex.res.Drawables;

import java.util.List;

public final class PageView {
   private static final String emptyTag = null;
   /**
    * Fill used for black-box media rectangles, shared by all pages.
    */
   protected static Paint grayPaint;
   protected Paint annotationPaint;
   protected int[] pageIds;
   protected int[] pageIdsAlt;
   /**
    * Filters bitmaps so tiles stretched to zoomBounds are smoothed; selectedPaint gets no such
    * setting and is used instead for selected pages.
    */
   protected Paint bitmapPaint;
   /**
    * Set by setZoom; only when it is true, together with hiRes and a zoom above 1, does draw
    * request a large tile at the full zoomed size.
    */
   protected boolean highQuality;
   protected int index;
   protected int pageHeight;
   protected int pageWidth;
   protected PdfDocument document;
   protected PdfSource source;
   protected Paint selectedPaint;
   protected int scaledHeight;
   protected float scaledHeightF;
   protected int scaledWidth;
   protected float scaledWidthF;
   /**
    * Page rectangle at the fit scale, placed at 0,0 by updateBounds; the float copy keeps the
    * exact scaled size that integer rounding loses.
    */
   protected Rect viewBounds;
   protected RectF viewBoundsF;
   protected float zoom;
   /**
    * viewBounds multiplied by the zoom factor, floored in the int copy; tiles are painted into it
    * and media and search highlights are positioned in it.
    */
   protected Rect zoomBounds;
   protected RectF zoomBoundsF;
   /**
    * Scratch rectangle reused by draw for the canvas clip, then narrowed to the visible part of
    * the page.
    */
   protected Rect clipBounds;

   static {
      grayPaint = new Paint();
      grayPaint.setColor(-7829368);
      grayPaint.setStyle(Paint.Style.FILL);
   }

   public PageView(PdfDocument document, int index, int pageWidth, int pageHeight) {
      super();
      this.viewBounds = new Rect();
      this.viewBoundsF = new RectF();
      this.zoom = 1.0F;
      this.highQuality = false;
      this.zoomBounds = new Rect();
      this.zoomBoundsF = new RectF();
      this.bitmapPaint = new Paint();
      this.selectedPaint = new Paint();
      this.annotationPaint = new Paint();
      this.clipBounds = new Rect();
      this.source = null;
      this.document = document;
      this.index = index;
      this.pageWidth = pageWidth;
      this.pageHeight = pageHeight;
      this.selectedPaint.setAntiAlias(false);
      this.bitmapPaint.setAntiAlias(false);
      this.bitmapPaint.setFilterBitmap(true);
   }

   public PageView(PdfSource source, int index, int pageWidth, int pageHeight) {
      super();
      this.viewBounds = new Rect();
      this.viewBoundsF = new RectF();
      this.zoom = 1.0F;
      this.highQuality = false;
      this.zoomBounds = new Rect();
      this.zoomBoundsF = new RectF();
      this.bitmapPaint = new Paint();
      this.selectedPaint = new Paint();
      this.annotationPaint = new Paint();
      this.clipBounds = new Rect();
      this.source = source;
      this.index = index;
      this.pageWidth = pageWidth;
      this.pageHeight = pageHeight;
      this.selectedPaint.setAntiAlias(false);
      this.bitmapPaint.setAntiAlias(false);
      this.bitmapPaint.setFilterBitmap(true);
   }

   private void updateBounds() {
      this.viewBoundsF.left = 0.0F;
      this.viewBoundsF.top = 0.0F;
      this.viewBoundsF.right = this.scaledWidthF;
      this.viewBoundsF.bottom = this.scaledHeightF;
      this.viewBounds.left = 0;
      this.viewBounds.top = 0;
      this.viewBounds.right = this.scaledWidth;
      this.viewBounds.bottom = this.scaledHeight;
   }

   public final int setScaledWidth(int width) {
      this.scaledWidth = width;
      // Integer division rounds down: a 595x842 page at width 300 gives 252600/595 = 424, while
      // the float height below is about 424.5. pageWidth must not be zero.
      this.scaledHeight = this.pageHeight * this.scaledWidth / this.pageWidth;
      this.scaledWidthF = (float)width;
      this.scaledHeightF = (float)this.pageHeight * this.scaledWidthF / (float)this.pageWidth;
      this.updateBounds();
      return this.scaledHeight;
   }

   /**
    * Document-backed pages ask PdfDocument.getPageCore on each call, which can return null when
    * the page file is missing or fails to open.
    */
   public final PdfSource getSource() {
      PdfSource result;
      if(this.source == null) {
         result = this.document.getPageCore(this.index);
      } else {
         result = this.source;
      }

      return result;
   }

   public final void setZoom(float zoom, boolean highQuality) {
      this.highQuality = highQuality;
      this.zoom = zoom;
      // setZoom never stores a zoom below 1; at 1 the zoomed frame is just a copy of the view
      // frame.
      if(this.zoom <= 1.0F) {
         this.zoom = 1.0F;
         this.zoomBounds.set(this.viewBounds);
         this.zoomBoundsF.set(this.viewBoundsF);
      } else {
         // Example: a 300x424 view at zoom 2.5 gives zoomBoundsF 0,0,750,1060; left and top stay 0
         // because updateBounds puts viewBounds at the origin.
         this.zoomBoundsF.left = this.viewBoundsF.left * this.zoom;
         this.zoomBoundsF.top = this.viewBoundsF.top * this.zoom;
         this.zoomBoundsF.right = this.viewBoundsF.right * this.zoom;
         this.zoomBoundsF.bottom = this.viewBoundsF.bottom * this.zoom;
         this.zoomBounds.left = (int)Math.floor((double)this.zoomBoundsF.left);
         this.zoomBounds.top = (int)Math.floor((double)this.zoomBoundsF.top);
         this.zoomBounds.right = (int)Math.floor((double)this.zoomBoundsF.right);
         this.zoomBounds.bottom = (int)Math.floor((double)this.zoomBoundsF.bottom);
      }

   }

   /**
    * The thumbnail and fit-page tiles are requested before the visibility test, so they are asked
    * for on every call even when the page lies outside the clip; priority and hiRes go to the
    * manager unchanged.
    */
   public final void draw(Canvas canvas, PdfView view, boolean hiRes, boolean priority, boolean selected) {
      PdfPageTileManager tileManager = view.getTileManager();
      Tile thumbTile = tileManager.requestThumbTile(this.index, view);
      Tile fitPageTile = tileManager.requestFitPageTile(this.index, priority, hiRes, this.viewBounds.width(), this.viewBounds.height(), view);
      canvas.getClipBounds(this.clipBounds);
      Paint paint;
      if(selected) {
         paint = this.selectedPaint;
      } else {
         paint = this.bitmapPaint;
      }

      // intersect both tests visibility and shrinks clipBounds to the visible part of the page,
      // which is the region the large tile is asked to cover and which media offsets use.
      if(this.clipBounds.intersect(this.zoomBounds)) {
         // High-quality zoom: a large tile rendered at the full zoomed size is used only if it is
         // ready and covers every visible pixel; otherwise the fit-page tile, or failing that the
         // thumbnail, is stretched over zoomBounds at lower resolution.
         if(hiRes && this.zoom > 1.0F && this.highQuality) {
            Tile largeTile = tileManager.requestLargePageTile(this.index, priority, this.zoomBounds.width(), this.zoomBounds.height(), this.clipBounds, view);
            if(largeTile != null && largeTile.isReady() && largeTile.getBounds().contains(this.clipBounds)) {
               largeTile.drawTo(canvas, largeTile.getBounds(), paint);
            } else {
               // Re-render the large tile for the visible area when the view is idle
               if(largeTile != null && largeTile.isReady() && !view.isScrolling() && !view.isZooming()) {
                  largeTile.moveInto(this.clipBounds);
                  tileManager.queueTile(largeTile);
               }

               if(fitPageTile != null && fitPageTile.getBitmap() != null) {
                  fitPageTile.drawTo(canvas, this.zoomBounds, paint);
               } else if(thumbTile != null && thumbTile.getBitmap() != null) {
                  thumbTile.drawTo(canvas, this.zoomBounds, paint);
               }
            }
         } else if(this.zoom > 1.0F) {
            // Zoomed without high quality: the fit-page tile is used only in hiRes mode, otherwise
            // the thumbnail, both stretched to zoomBounds.
            if(hiRes && fitPageTile != null && fitPageTile.getBitmap() != null) {
               fitPageTile.drawTo(canvas, this.zoomBounds, paint);
            } else if(thumbTile != null && thumbTile.getBitmap() != null) {
               thumbTile.drawTo(canvas, this.zoomBounds, paint);
            }
         } else if(this.zoom == 1.0F) {
            if(fitPageTile != null && fitPageTile.getBitmap() != null) {
               // At zoom 1 the fit-page tile is drawn directly only when its size matches the view
               // exactly; any mismatch instead tries a large tile at the view's size, scaling the
               // fit-page tile into viewBounds while that large tile is not ready or does not
               // cover the clip.
               if(fitPageTile.getBounds().width() == this.viewBounds.width() && fitPageTile.getBounds().height() == this.viewBounds.height()) {
                  fitPageTile.drawTo(canvas, this.viewBounds, paint);
               } else {
                  Tile largeTile = tileManager.requestLargePageTile(this.index, priority, this.viewBounds.width(), this.viewBounds.height(), this.clipBounds, view);
                  if(largeTile != null && largeTile.isReady() && largeTile.getBounds().contains(this.clipBounds)) {
                     largeTile.drawTo(canvas, largeTile.getBounds(), paint);
                  } else {
                     if(largeTile != null && largeTile.getBitmap() != null && !view.isScrolling() && !view.isZooming()) {
                        largeTile.moveInto(this.clipBounds);
                        tileManager.queueTile(largeTile);
                     }

                     fitPageTile.drawTo(canvas, this.viewBounds, paint);
                  }
               }
            } else if(thumbTile != null && thumbTile.getBitmap() != null) {
               thumbTile.drawTo(canvas, this.viewBounds, paint);
            }
         }

         List<MediaItem> mediaItems = view.getMediaForPage(this.index);
         if(mediaItems != null) {
            this.annotationPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            this.annotationPaint.setAntiAlias(true);
            this.annotationPaint.setStrokeWidth(0.0F);
            this.annotationPaint.setColor(-16711936);
            this.annotationPaint.setAlpha(150);

            for(MediaItem media : mediaItems) {
               // Media bounds are scaled to the zoomed page size and moved to its origin, so
               // overlays follow the page at any zoom.
               RectF mediaBounds = media.scaleBounds(this.zoomBoundsF.width(), this.zoomBoundsF.height());
               mediaBounds.offset(this.zoomBoundsF.left, this.zoomBoundsF.top);
               media.offsetBounds(mediaBounds, this.clipBounds);
               IconOverlay icon = MediaCache.getInstance().getIcon(media.getMediaType(), true);
               if(media instanceof BlackBoxMedia) {
                  canvas.drawRect(mediaBounds, grayPaint);
               } else if((icon == null || !icon.draw(canvas, mediaBounds)) && !(media instanceof ArticleHtmlMedia)) {
                  Bitmap placeholder = MediaCache.getInstance().loadPlaceholder(Drawables.mediaPlaceholder);
                  if(placeholder != null) {
                     canvas.drawBitmap(placeholder, mediaBounds.left, mediaBounds.top, null);
                  }
               }

               // Register each embedded gallery with the view once
               if(media instanceof EmbeddedGalleryMedia) {
                  boolean found = false;
                  for(int i = 0; i < view.galleryRects.size(); ++i) {
                     // The check compares object references, so the GalleryRect list is searched
                     // for this exact media instance on every draw.
                     if(view.galleryRects.get(i).getMedia() == media) {
                        found = true;
                        break;
                     }
                  }

                  if(!found) {
                     view.addGalleryRect(new GalleryRect(false, media));
                  }
               }
            }
         }

         PdfReaderActivity.getInstance();
         SearchResultAdapter searchAdapter = PdfReaderActivity.getSearchAdapter();
         // Highlights are drawn only when the selected search result belongs to this very
         // PageView, scaled and offset like the media so they line up at the current zoom.
         if(searchAdapter != null && searchAdapter.getSelectedResult() != null && searchAdapter.getSelectedResult().getPage() == this) {
            searchAdapter.getSelectedResult().drawHighlights(canvas, this.zoomBoundsF.width(), this.zoomBoundsF.height(), this.zoomBoundsF.left, this.zoomBoundsF.top);
         }
      }
   }

   public final void setPageIds(int[] ids) {
      this.pageIds = ids;
   }

   public final int setScaledHeight(int height) {
      this.scaledHeight = height;
      this.scaledWidth = this.pageWidth * this.scaledHeight / this.pageHeight;
      this.scaledHeightF = (float)height;
      this.scaledWidthF = (float)this.pageWidth * this.scaledHeightF / (float)this.pageHeight;
      this.updateBounds();
      return this.scaledWidth;
   }

   public final void setPageIdsAlt(int[] ids) {
      this.pageIdsAlt = ids;
   }

   public final int[] getPageIds() {
      return this.pageIds;
   }

   public final int[] getPageIdsAlt() {
      return this.pageIdsAlt;
   }

   /**
    * The comparison is strict, so a square page such as 600x600 counts as landscape.
    */
   public final boolean isPortrait() {
      boolean portrait;
      if(this.pageHeight > this.pageWidth) {
         portrait = true;
      } else {
         portrait = false;
      }

      return portrait;
   }

   public final boolean isLandscape() {
      boolean landscape;
      if(!this.isPortrait()) {
         landscape = true;
      } else {
         landscape = false;
      }

      return landscape;
   }

   public final int getIndex() {
      return this.index;
   }

   public final float getScaledWidthF() {
      return this.scaledWidthF;
   }

   public final Rect getViewBounds() {
      return this.viewBounds;
   }

   public final RectF getViewBoundsF() {
      return this.viewBoundsF;
   }

   public final Rect getZoomBounds() {
      return this.zoomBounds;
   }

   public final RectF getZoomBoundsF() {
      return this.zoomBoundsF;
   }
}
