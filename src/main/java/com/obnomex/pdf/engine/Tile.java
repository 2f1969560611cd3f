/*
 * Renders one rectangle of a page into an ARGB_8888 bitmap and passes the result on: to a
 * TileCallbacks listener and the manager's tile cache, to the manager's thumbnail store, or
 * compressed into a file. The constructors choose the mode. load does the rendering, while
 * loadFromCache and loadFromFile fill the bitmap without rendering. getBitmap hides the bitmap
 * until ready is set, and ready is cleared whenever the region moves or the bitmap is recycled.
 * load and recycleBitmap are both synchronized on the tile, so a recycle cannot run while load is
 * working.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import com.obnomex.pdf.BaseTile;
import com.obnomex.pdf.TileCallbacks;
import com.obnomex.pdf.TileSaveCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

/**
 * A rectangle of one page rendered into its own bitmap. The result goes to a TileCallbacks, to the
 * thumbnail store, or into a file when a file is set.
 */
public class Tile extends BaseTile {
	final PdfPageTileManager manager;
	Rect tileBounds = new Rect();
	Rect dirtyRect = new Rect();
	/**
	 * JPEG/PNG-style compression quality, used only when the tile writes to a file.
	 */
	protected int quality = 80;

	protected File file;
	protected Bitmap.CompressFormat format;
	protected int priority = 0;
	protected boolean ready = false;

	protected WeakReference<TileSaveCallback> callbackRef;
	/**
	 * Key under which the tile is put into and removed from the manager's tile cache.
	 */
	protected Long cacheKey;

	/**
	 * Create a new Tile
	 */
	protected Tile(final PdfPageTileManager manager, final int prio,
			final int pRawPageIdx, final int pPageWidth, final int pPageHeight,
			final Rect bounds, final boolean isRecent, final TileCallbacks l) {
		super(pRawPageIdx, l, isRecent);
		this.manager = manager;
		this.priority = prio;

		pageWidth = pPageWidth;
		pageHeight = pPageHeight;
		// Pages larger than the manager allows are reduced with fitTileSize to fit largeTileSize.
		// In both branches the region covers the whole, possibly reduced, page.
		if (manager.exceedsTileLimits(pageWidth, pageHeight)) {
			final Point p = manager.fitTileSize(pageWidth, pageHeight, manager.largeTileSize);
			pageWidth = p.x;
			pageHeight = p.y;
			region.set(0, 0, pageWidth, pageHeight);
		} else {
			region.set(0, 0, pageWidth, pageHeight);
		}
		// the key is built from the requested size, not the reduced one
		this.cacheKey = PdfPageTileManager.tileKey(pRawPageIdx, prio, pPageWidth, pPageHeight);
	}

	/**
	 * Create a tile for thumbnail generation
	 */
	protected Tile(final PdfPageTileManager manager, final int prio,
			final int pRawPageIdx, final int pPageWidth, final int pPageHeight,
			final File output, final Bitmap.CompressFormat format, final int quality,
			final TileSaveCallback cb) {
		// No listener is passed, and priority and key are fixed at 3 whatever prio is given.
		super(pRawPageIdx, null, true);
		this.manager = manager;
		this.callbackRef = new WeakReference<TileSaveCallback>(cb);
		this.file = output;
		this.format = format;
		this.quality = quality;
		this.pageWidth = pPageWidth;
		this.pageHeight = pPageHeight;
		region.set(0, 0, pageWidth, pageHeight);
		this.priority = 3;
		this.cacheKey = PdfPageTileManager.tileKey(pRawPageIdx, 3L, pPageWidth, pPageHeight);
	}

	/**
	 * Create a tile for file loading
	 */
	protected Tile(final PdfPageTileManager manager, final int prio,
			final int pRawPageIdx, final int pPageWidth, final int pPageHeight,
			final File f, final TileCallbacks l) {
		super(pRawPageIdx, l, true);
		this.manager = manager;
		// Keyed by absolute path and size, with priority fixed at 5; the region is not set here,
		// and loadFromFile sizes bitmapRect from the decoded image instead.
		this.cacheKey = PdfPageTileManager.fileTileKey(f.getAbsolutePath(), pPageWidth,
				pPageHeight);
		this.priority = 5;
		this.pageWidth = pPageWidth;
		this.pageHeight = pPageHeight;
		this.file = f;
	}

	protected Tile(final PdfPageTileManager manager, final int pRawPageIdx,
			final TileCallbacks l, final boolean isRecent) {
		super(pRawPageIdx, l, isRecent);
		this.manager = manager;
	}

	@Override
	public final Bitmap getBitmap() {
		// Null until a load finishes, so drawTo and other callers never see a bitmap that is still
		// being rendered or has been recycled.
		return this.ready ? super.getBitmap() : null;
	}

	/**
	 * Centers the region on the target, then pushes it back inside the page. With a 256-wide
	 * region, page width 1000 and target center 950, the left edge 822 and right edge 1078 move by
	 * -78 to 744 and 1000.
	 */
	public void moveInto(final Rect target) {
		// The bitmap no longer matches the moved region until the tile is loaded again.
		ready = false;
		region.offset(target.centerX() - region.centerX(),
				target.centerY() - region.centerY());
		if (region.left < 0)
			region.offset(-region.left, 0);
		if (region.right > pageWidth)
			region.offset(pageWidth - region.right, 0);
		if (region.top < 0)
			region.offset(0, -region.top);
		if (region.bottom > pageHeight)
			region.offset(0, pageHeight - region.bottom);
	}

	public boolean drawTo(final Canvas canvas, Rect dest, final Paint paint) {
		// Returns false without drawing when the tile is not ready; otherwise bitmapRect is scaled
		// into dest.
		if (getBitmap() == null) {
			return false;
		} else {
			canvas.drawBitmap(getBitmap(), bitmapRect, dest, paint);
			return true;
		}
	}

	protected int getByteSize() {
		if (bitmap != null) {
			// An allocated bitmap is counted at the manager's bytes per pixel; before allocation,
			// the estimate is the region area at 4 bytes per pixel, the ARGB_8888 size.
			return bitmap.getWidth() * bitmap.getHeight() * manager.bytesPerPixel;
		}

		if (region == null) {
			return 0;
		} else {
			return region.width() * region.height() * 4;
		}
	}

	/**
	 * Renders the tile, or writes it to its file if it has one.
	 */
	protected synchronized boolean load() {
		// File tiles skip the listener and store logic entirely.
		if (file != null) {
			return saveToFile();

		}
		ready = false;
		try {
			// With the listener gone and no thumbnail to store, there is nothing to render for, so
			// the call counts as done.
			if (listener.get() == null && !isThumb) { // nothing to deliver to
				return true;
			}
			if (isThumb && manager.tileStore.contains(rawPageIdx)) { // Page is already in memory
				if (listener.get() == null) {
					return true;
				}

				bitmap = manager.tileStore.load(rawPageIdx);
				// A stored thumbnail is reused only at exactly the requested size; any other
				// stored size is removed from the store and recycled, and the page is rendered
				// again below.
				if (bitmap != null && bitmap.getWidth() == pageWidth && bitmap.getHeight() == pageHeight) {
					ready = true;
					bitmapRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
					final TileCallbacks cb = listener.get();
					cb.onTileLoaded(this);
					manager.tileCache.put(cacheKey, this);
					return true;
				}

				if (bitmap != null) {
					manager.tileStore.remove(rawPageIdx);
					bitmap.recycle();
					bitmap = null;
				}
			}
			// Registered as current and cached before rendering, so the manager can find the tile
			// while it is being drawn.
			if (listener.get() != null) {
				manager.currentTile = this;
				manager.tileCache.put(cacheKey, this);
			}
			// Reuses the bitmap if it matches the region size; an allocation failure ends the load
			// with false.
			if (!ensureBitmap()) {
				return false;
			}

			// Recent pages are opened in the renderer before rendering.
			if (manager.isRecentPage(rawPageIdx)) {
				PageRenderer.getInstance().openPage(rawPageIdx);
			}

			// Renders the region part of the page at pageWidth x pageHeight scale into the bitmap,
			// whose top-left corner is the region's top-left corner.
			PageRenderer.getInstance().renderPage(rawPageIdx, bitmap, pageWidth, pageHeight,
					region.left, region.top, region.width(), region.height());
			bitmapRect.set(0, 0, region.width(), region.height());
			this.ready = true;

			final TileCallbacks cb = listener.get();
			if (cb != null) {
				cb.onTileLoaded(Tile.this);
			}
			// A thumbnail is always saved to the store. If no listener remains, the bitmap is then
			// recycled, which also clears ready.
			if (isThumb) {
				manager.tileStore.save(rawPageIdx, bitmap);
				if (listener.get() == null) {
					 recycleBitmap();
				}
			}
			return true;
		} catch (Throwable e) {
			// Any failure, including out-of-memory errors, removes the tile from the cache so it
			// is not served half-rendered.
			manager.tileCache.remove(cacheKey);
			return false;
		}
	}

	private boolean saveToFile() {
		FileOutputStream fos = null;
		try {
			if (!ensureBitmap())
				return false;
			PageRenderer.getInstance().renderPage(rawPageIdx, bitmap, pageWidth, pageHeight,
					region.left, region.top, region.width(), region.height());
			bitmapRect.set(0, 0, region.width(), region.height());
			fos = new FileOutputStream(file);
			// The callback is told about the file whether or not compress succeeded; the returned
			// value is the result of compress.
			boolean res = bitmap.compress(format, quality, fos);

			final TileSaveCallback cb = callbackRef.get();
			if (cb != null) {
				cb.onFileSaved(file);
			}

			// The bitmap is recycled after every successful save, so a file tile keeps no memory.
			recycleBitmap();
			return res;
		} catch (Throwable e) {
			return false;
		} finally {
			// Errors from closing the stream are ignored, including when no stream was opened.
			try {
				fos.close();
			} catch (Throwable e) {

			}
		}
	}

	protected boolean ensureBitmap() {
		// A new bitmap is made when none exists, when it has been recycled, or when its size
		// differs from the region's.
		if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() != region.width()|| bitmap.getHeight() != region.height()) {
			try {
				bitmap = Bitmap.createBitmap(region.width(), region.height(),Bitmap.Config.ARGB_8888);
				if (bitmap == null){
					return false;
				}
			} catch (OutOfMemoryError e) {
				Log.e(PdfPageTileManager.TAG, "NO MEMORY FOR TILE: [" + rawPageIdx + "," + region.width() + ","
						+ region.height() + "]");
				return false;
			}
		}
		return true;
	}

	protected synchronized void recycleBitmap() {
		this.ready = false;
		if (bitmap != null) {
			bitmap.recycle();
		}
		bitmap = null;
	}

	public final int getPriority() {
		return priority;
	}

	public final boolean isReady() {
		return ready;
	}

	protected final Long getCacheKey() {
		return cacheKey;
	}

	/**
	 * Fills the bitmap from the thumbnail store without rendering, and returns true only when
	 * ready was set.
	 */
	protected final boolean loadFromCache() {
		boolean result = false;

		// try to read from store
		if (isThumb && manager.tileStore.contains(rawPageIdx)) {
			bitmap = manager.tileStore.load(rawPageIdx);
			// did we succeed?
			// CASE: SUCCESSFULLY LOADED FROM TILESTORE
			if (bitmap != null) {
				// An exact size match is always used. A different size is still accepted for PDF
				// or unknown sources, and bitmapRect then spans the stored size, so drawTo scales
				// it into place.
				if (bitmap.getWidth() == pageWidth && bitmap.getHeight() == pageHeight) {
					// CASE: BITMAP IS CORRECT !!!!
					bitmapRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
					ready = true;

					final TileCallbacks cb = listener.get();
					if (cb != null) {
						// ADD BITMAP TO CACHE
						manager.tileCache.put(cacheKey, this);
						cb.onTileLoaded(Tile.this);
					}
					result = true;
				} else {
					// CASE: BITMAP HAS ANOTHER SIZE
					// CHECK WHICH KIND OF SOURCE
					PdfSource source = PdfPageTileManager.pageAt(rawPageIdx).getSource();

					if (source == null || source instanceof PdfDocument) {
						// CASE: SOURCE IS NULL OR A PDF
						// THE STORED BITMAP IS USED AS IT IS

						bitmapRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
						ready = true;

						TileCallbacks cb = listener.get();
						if (cb != null) {
							manager.tileCache.put(cacheKey, this);
							cb.onTileLoaded(Tile.this);
						}
						result = true;
					} else {
						// CASE: SOURCE IS NO PDF
						// SOURCE HAS DIFFERENT SIZE ...
						bitmap.recycle();
						ready = false;
					}
				}
			} 
		} 
		return result;
	}

	protected final boolean loadFromFile() {
		boolean result = false;
		// Decodes the whole file, so bitmapRect takes the image's own size, which may differ from
		// pageWidth and pageHeight.
		bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		if (bitmap != null) {
			bitmapRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
			ready = true;

			TileCallbacks cb = listener.get();
			if (cb != null) {
				manager.tileCache.put(cacheKey, this);
				cb.onTileLoaded(Tile.this);
			}
			result = true;
		} else {
			ready = false;
		}
		return result;
	}

	@Override
	public String toString() {
		return "Tile [mPrio=" + priority + ", mIsThumb=" + isThumb
				+ ", mRawPageIdx=" + rawPageIdx + ", mPageWidth=" + pageWidth
				+ ", mPageHeight=" + pageHeight + "]";
	}
}
