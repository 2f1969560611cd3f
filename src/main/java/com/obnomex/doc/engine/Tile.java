/*
 * A fixed-size bitmap that holds one rendered region of a page and is itself the task the render
 * thread runs. The UI side configures it with the assign methods, which set pending bounds under
 * the lock and mark it for rendering. On the render thread, execute first snapshots those into the
 * last fields, then renders or restores from the ThumbsStore and reports to the owning page.
 * Because of that snapshot, a tile can be reassigned while it renders. assignPageMid sets priority
 * 1 and assignPageZoomed sets priority 2.
 */
package com.obnomex.doc.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public final class Tile extends PriorityTask
{
	private TileOwner owner;
	private DocumentRenderer renderer;

	/**
	 * pageBounds is the source region in page pixels, destBounds is where it lands in the view,
	 * and bitmapBounds is the used part of the bitmap.
	 */
	private Rect pageBounds = new Rect();
	private Rect destBounds = new Rect();
	private Rect bitmapBounds = new Rect();

	private int page;

	private float scale = 1.0f;
	private boolean immediate = false;
	private Bitmap bitmap;
	private Canvas canvas;
	/**
	 * Snapshot of the assignment being rendered, taken in consumePending so the render thread
	 * never reads fields the UI thread is changing.
	 */
	private Rect lastPageBounds = new Rect();
	private Rect lastDestBounds = new Rect();
	private TileOwner lastOwner;
	private float lastScale;
	private int lastPage;

	/**
	 * Size of the whole page at the scale being rendered, passed to the renderer as the screen
	 * size.
	 */
	private int fullWidth;

	private int fullHeight;

	private boolean needsRender = false;

	private boolean busy = false;

	private int renderWidth;

	private int renderHeight;

	static Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public Tile(int w, int h, DocumentRenderer renderer)
	{
		// low priority by default
		super(32767);

		this.renderer = renderer;

		this.bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

		this.canvas = new Canvas(bitmap);
	}

	private synchronized void markDirty(boolean dirty)
	{
		needsRender = true;
	}

	private synchronized boolean consumePending()
	{
		final boolean result;

		// One render per assignment: the flag is cleared when taken, and busy stays set until
		// finishRender.
		if (needsRender)
		{
			lastPageBounds.set(pageBounds);
			lastDestBounds.set(destBounds);

			lastOwner = owner;
			lastScale = scale;
			lastPage = page;
			renderWidth = fullWidth;
			renderHeight = fullHeight;

			busy = true;

			needsRender = false;

			result = true;
		} else
			result = false;

		return result;
	}

	private synchronized boolean finishRender()
	{
		busy = false;
		// The owner told here is the current one, which may differ from the page just rendered.
		owner.tileReady(this);

		// return false in case something changed
		return owner == lastOwner && pageBounds.equals(lastPageBounds) && scale == lastScale && page == lastPage;
	}

	/**
	 * called by render thread
	 */
	@Override
	protected final void execute()
	{
		// Immediate tiles are the borrowed thumbnail fillers from TilePool.getTile; they store
		// whatever they render.
		if (immediate)
		{
			ThumbsStore thumbs = renderer.getThumbs();

			if (!consumePending())
				return;

			// if the page is already there - don't render it on top...
			if (thumbs.hasThumb(this.lastPage))
				finishRender();
			else {
				long start = System.currentTimeMillis();

				// The source origin is the top-left of the snapshot bounds, and the source size is
				// the whole bitmap.
				renderer.onPageRendered(lastPage, bitmap, renderWidth, renderHeight, lastPageBounds.left, lastPageBounds.top, bitmap.getWidth(), bitmap.getHeight());

				// When the page fills the whole bitmap it is stored as is; otherwise only
				// bitmapBounds is cropped out, so unused bitmap area is not saved.
				if (bitmapBounds.width() == bitmap.getWidth() && bitmapBounds.height() == bitmap.getHeight())
					thumbs.storeThumb(this.lastPage, bitmap, null);
				else
					thumbs.storeThumb(this.lastPage, bitmap, bitmapBounds);

				finishRender();
			}
		}
		else
		{
			ThumbsStore thumbs = renderer.getThumbs();

			if (!consumePending())
				return;

			// the mid and sharp tiles don't use the thumbs store
			boolean allowUseStore = priority != 1 && priority != 2;

			// For tiles allowed to use the store, a stored thumb is drawn at the bitmap origin and
			// replaces rendering entirely.
			boolean hasThumb = thumbs.hasThumb(this.lastPage);

			if (allowUseStore && hasThumb)
			{
				long start = System.currentTimeMillis();
				PageImageRef ref = thumbs.findThumb(this.lastPage);

				if (ref != null)
				{
					Bitmap stored = ref.decodeBitmap();

					if (stored != null)
					{
						canvas.drawBitmap(stored, 0, 0, null);
						stored.recycle();

						finishRender();

						return;
					}
				}
			}

			// Rendering the mid tile also makes its page the renderer's current page, subject to
			// isPageChangeAllowed.
			if (priority == 1) {
				renderer.setPage(lastPage);
			}

			renderer.onPageRendered(lastPage, bitmap, renderWidth, renderHeight, lastPageBounds.left, lastPageBounds.top, bitmap.getWidth(), bitmap.getHeight());

			// Only a page that had no thumb before rendering is saved, and storeThumb also skips
			// pages stored in the meantime.
			if (allowUseStore && !hasThumb) {
				long start = System.currentTimeMillis();

				if (bitmapBounds.width() == bitmap.getWidth() && bitmapBounds.height() == bitmap.getHeight())
					thumbs.storeThumb(this.lastPage, bitmap, null);
				else
					thumbs.storeThumb(this.lastPage, bitmap, bitmapBounds);
			}

			finishRender();
		}
	}

	public final void drawTo(Canvas canvas, RectF destRectf)
	{
		// The sharp tile draws into its own destBounds and ignores destRectf.
		if (priority == 2)
		{
			canvas.drawBitmap(bitmap, bitmapBounds, destBounds, null);
		}
		else
		{
			// Filtering is used only when the bitmap is scaled. bitmapBounds of 400 by 600 drawn
			// into an 800 by 1200 rectangle counts as zoomed, while 400 by 600 into 400.4 by 599.6
			// does not.
			boolean isZoomed = !(bitmapBounds.width() == Math.round(destRectf.width()) && bitmapBounds.height() == Math.round(destRectf.height()));
			if (isZoomed)
			{
				// the ZoomTile uses scaling and hence
				// we use an extra paint
				canvas.drawBitmap(bitmap, bitmapBounds, destRectf, paint);
			}
			else
			{
				canvas.drawBitmap(bitmap, bitmapBounds, destRectf, null);
			}
		}
	}

	public final synchronized void assignPage(PdfPage page)
	{
		this.immediate = false;

		// Reassigning to the same page does nothing, so the existing image and pending state
		// survive.
		if (owner != page)
		{
			if (owner != null)
				owner.removeTile(this);

			this.owner = page;
			this.page = page.getPageIndex();

			// Fits the page to this bitmap's size; the owner's clipRect result then becomes the
			// used bitmap area.
			Rect r = page.createFitRect(bitmap.getWidth(), bitmap.getHeight());

			fullWidth = r.width();
			fullHeight = r.height();

			this.bitmapBounds.set(0, 0, bitmap.getWidth(), bitmap.getHeight());

			bitmapBounds.set(owner.clipRect(bitmapBounds));

			pageBounds.set(bitmapBounds);
			destBounds.set(pageBounds);

			destBounds.offset(page.getViewRect().left, page.getViewRect().top);

			// the mid and sharp tiles don't use the thumbs store
			boolean allowUseStore = priority != 1 && priority != 2;

			boolean filled = false;
			ThumbsStore thumbs = renderer.getThumbs();

			// A stored thumb fills the tile at once and reports it ready without queueing any
			// render; only without one is the tile marked for rendering.
			if (allowUseStore && thumbs.hasThumb(this.page))
			{
				long start = System.currentTimeMillis();
				PageImageRef ref = thumbs.findThumb(this.page);

				if (ref != null)
				{
					Bitmap stored = ref.decodeBitmap();

					if (stored != null)
					{
						canvas.drawBitmap(stored, 0, 0, null);
						stored.recycle();
						filled = true;
						owner.tileReady(this);
					}
				}
			}

			if (!filled)
				markDirty(true);
		}
	}

	public final synchronized void assignPageZoomed(PdfPage page, float scale, Rect rect)
	{
		this.immediate = false;

		// Marks this as the sharp tile, which never reads or writes the thumbs store.
		this.priority = 2;

		this.scale = scale;

		if (owner != page)
		{
			if (owner != null)
				owner.removeTile(this);

			this.owner = page;
			this.page = page.getPageIndex();
		}

		// Scales the page's view rectangle, then centres a bitmap-sized window on rect and clamps
		// it inside. A view of (100,50,500,650) at scale 2 gives r (200,100,1000,1300). A 600 by
		// 600 window centred on (900,200) is (600,-100,1200,500), which clamps to
		// (400,100,1000,700).
		Rect r = new Rect(page.getViewRect());

		r.left = Math.round(r.left * scale);
		r.top = Math.round(r.top * scale);

		r.right = Math.round(r.right * scale);
		r.bottom = Math.round(r.bottom * scale);

		fullWidth = r.width();
		fullHeight = r.height();

		this.bitmapBounds.set(0, 0, fullWidth < bitmap.getWidth() ? fullWidth : bitmap.getWidth(), fullHeight < bitmap.getHeight() ? fullHeight : bitmap.getHeight());
		this.pageBounds.set(bitmapBounds);

		int x = Math.round(rect.exactCenterX() - pageBounds.exactCenterX());
		int y = Math.round(rect.exactCenterY() - pageBounds.exactCenterY());

		pageBounds.offset(x, y);

		// Right and bottom are clamped before left and top, so a window larger than r ends aligned
		// to r's left or top edge.
		if(pageBounds.right > r.right)
			pageBounds.offset(r.right - pageBounds.right, 0);
		if(pageBounds.left < r.left)
			pageBounds.offset(r.left - pageBounds.left, 0);

		if(pageBounds.bottom > r.bottom)
			pageBounds.offset(0, r.bottom - pageBounds.bottom);

		if(pageBounds.top < r.top)
			pageBounds.offset(0, r.top - pageBounds.top);

		this.destBounds.set(pageBounds);
		// destBounds keeps scaled view coordinates, while pageBounds becomes relative to the
		// scaled page. In the example above that is (200,0,800,600), which is the source origin
		// given to the renderer.
		pageBounds.offset(-r.left, -r.top);

		// Unlike assignPage, this always marks the tile for rendering, even when the page stays
		// the same.
		markDirty(true);
	}

	public final synchronized boolean containsRect(Rect r)
	{
		// Checks against the bounds of the last render started, not the latest assignment.
		return lastDestBounds.contains(r);
	}

	public final void recycle()
	{
		// The tile is unusable afterwards; toString still handles the null bitmap.
		bitmap.recycle();
		bitmap = null;
	}

	public final synchronized void assignPreview(PdfPage page)
	{
		// Unlike the other assign methods, this neither skips an unchanged page nor detaches from
		// the previous owner, and always marks the tile for rendering.
		this.immediate = true;

		this.owner = page;
		this.page = page.getPageIndex();

		Rect r = page.createFitRect(bitmap.getWidth(), bitmap.getHeight());

		fullWidth = r.width();
		fullHeight = r.height();

		this.bitmapBounds.set(0, 0, bitmap.getWidth(), bitmap.getHeight());

		bitmapBounds.set(owner.clipRect(bitmapBounds));

		pageBounds.set(bitmapBounds);
		destBounds.set(pageBounds);

		destBounds.offset(page.getViewRect().left, page.getViewRect().top);

		markDirty(true);

	}

	public final float getScale()
	{
		return scale;
	}

	public final synchronized void assignPageMid(PdfPage page)
	{
		this.immediate = false;

		// Priority 1 makes execute skip the thumbs store and move the renderer's current page.
		this.priority = 1;

		if (owner != page)
		{
			if (owner != null)
				owner.removeTile(this);

			this.owner = page;
			this.page = page.getPageIndex();

			Rect r = page.createFitRect(bitmap.getWidth(), bitmap.getHeight());

			fullWidth = r.width();
			fullHeight = r.height();

			this.bitmapBounds.set(0, 0, bitmap.getWidth(), bitmap.getHeight());

			bitmapBounds.set(owner.clipRect(bitmapBounds));

			pageBounds.set(bitmapBounds);
			destBounds.set(pageBounds);

			destBounds.offset(page.getViewRect().left, page.getViewRect().top);

			markDirty(true);
		}
	}

	public final synchronized boolean isRendering()
	{
		return busy;
	}

	public final synchronized boolean isPending()
	{
		return needsRender;
	}

	public final void queueRender()
	{
		// Requires RenderThread.start to have created the shared instance.
		RenderThread.getInstance().submit(this);
	}

	public final void cancelRender()
	{
		RenderThread.getInstance().cancel(this);
	}

	public final TileOwner getOwner()
	{
		return owner;
	}

	@Override
	public final String toString()
	{
		final String prio = Integer.toString(this.priority);
		final String prioS;
		switch(this.priority) {
			case 0:
				prioS = "CURRENT_PRIMARY";
				break;
			case 1:
				prioS = "CURRENT_MID";
				break;
			case 2:
				prioS = "CURRENT_SHARP";
				break;
			default:
				prioS = "OTHER_PRIMARY";
		}

		if (bitmap == null)
			return "Tile [page=" + page + ";mBitmap=null]";
		else
			return "Tile [" + bitmap.getWidth()+"x"+bitmap.getHeight() + "][prio=" + prioS + "][page=" + page + "]";
	}
}
