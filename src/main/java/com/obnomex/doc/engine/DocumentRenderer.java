/*
 * Abstract base that turns a document into PdfPage objects and feeds page pixels to tiles.
 * loadDocument asks the subclass for the page count and sizes, builds the pages and opens the
 * thumbs store. allocateTiles then sizes the shared TilePool from a primary page. Tiles call
 * onPageRendered from the render thread, which draws through the subclass's renderPage, while
 * setPage tracks the current page subject to the subclass's veto. The subclass must assign thumbs
 * before loadDocument.
 */
package com.obnomex.doc.engine;

import android.graphics.Bitmap;
import android.graphics.Rect;

public abstract class DocumentRenderer
{
	protected AnimationParams viewParams;

	protected DocEngine controller;

	protected int currentPageIndex;

	protected PdfPage[] pages;

	protected TilePool tiles;

	protected ThumbsStore thumbs;

	final int allocateTiles(PdfPage prime, AnimationParams viewParams)
	{
		this.tiles = new TilePool();

		// Side of the square zoom tile, one and a half page heights: a pageHeight of 800 gives a
		// 1200 by 1200 zoom tile.
		final int zv = viewParams.pageHeight + (viewParams.pageHeight >> 1);

		Rect previewRect = prime.createFitRect(viewParams.gap, 32767);

		// By default eight tiles, each a quarter of the page's width and height: bounds of 1000 by
		// 1400 give 250 by 350 tiles.
		int numTiles = 8;
		int tileWidth = prime.getBounds().width() / 4;
		int tileHeight = prime.getBounds().height() / 4;

		if (prime.isFitPage())
		{
			numTiles = 4;

			// A fit page narrow enough for one tile is covered by four full-page tiles instead.
			if (prime.getBounds().width() <= viewParams.maxTileWidth)
			{
				tileWidth = prime.getBounds().width();
				tileHeight = prime.getBounds().height();
			}
		}

		return this.tiles.initTiles(this, numTiles, tileWidth, tileHeight,
				zv, zv, previewRect.width(), previewRect.height(), 2097152);
	}

	final void setController(DocEngine controller)
	{
		this.controller = controller;
	}

	protected abstract boolean isPageChangeAllowed();

	/**
	 * Returns true when the index is unchanged or the change is allowed.
	 */
	public final synchronized boolean setPage(int pageIndex)
	{
		boolean changed = true;
		if (pageIndex != currentPageIndex)
		{
			if (isPageChangeAllowed())
				currentPageIndex = pageIndex;
			else
				changed = false;
		}

		return changed;
	}

	public final boolean onPageRendered(int pageIndex, Bitmap bitmap, int screenWidth, int screenHeight, int srcX, int srcY, int srcWidth, int srcHeight)
	{
		// Rendering happens first. The result only reports readiness, from isPrimaryReady for the
		// current page and isSharpReady for any other.
		renderPage(pageIndex, bitmap, screenWidth, screenHeight, srcX, srcY, srcWidth, srcHeight);
		boolean isRelevant = false;
		if (pageIndex == currentPageIndex)
			isRelevant = isPrimaryReady();
		else
			isRelevant = isSharpReady();

		return isRelevant;
	}

	/**
	 * Draws the region (srcX, srcY, srcWidth, srcHeight) of the page scaled to screenWidth x
	 * screenHeight into the bitmap.
	 */
	protected abstract void renderPage(int pageIndex, Bitmap bitmap, int screenWidth, int screenHeight, int srcX, int srcY, int srcWidth, int srcHeight);

	protected abstract boolean isPrimaryReady();
	protected abstract boolean isSharpReady();

	public final boolean loadDocument(AnimationParams params)
	{
		boolean result = false;

		if (canLoad())
		{
			viewParams = params;

			final int documentPageCount = getPageCount();
			if (documentPageCount > 0)
			{
				pages = new PdfPage[documentPageCount];

				for (int i = 0; i < pages.length; i++)
					pages[i] = new PdfPage(this, i, getPageWidth(i), getPageHeight(i), getZoom(i));

				final int height;
				// All pages share one height, taken from the second page when there is more than
				// one: pages of 842, 792 and 800 all become 792.
				if( pages.length > 1 )
					height = pages[1].getPageHeight();
				else
					height = pages[0].getPageHeight();

				for (int i = 0; i < pages.length; i++)
				{
					pages[i].setPageHeight(height);
				}
				
				// thumbs must already be set by the subclass; this loads or rebuilds its slot
				// table for this page count.
				thumbs.open(documentPageCount, params);

				result = true;
			}
		}

		return result;
	}

	protected abstract boolean canLoad();

	protected abstract int getPageWidth(int pageIndex);

	protected abstract int getPageHeight(int pageIndex);

	protected abstract float getZoom(int pageIndex);

	protected abstract int getPageCount();

	/**
	 * Releases the document that canLoad opened.
	 */
	public abstract void close();

	public final PdfPage getPage(int i)
	{
		// pages is null until loadDocument succeeds.
		return pages[i];
	}

	final TilePool getTilePool()
	{
		return tiles;
	}

	final ThumbsStore getThumbs()
	{
		return thumbs;
	}

	public final void clearTiles()
	{
		if (tiles != null)
			tiles.clearTiles();

	}

	public final int countPages()
	{
		return getPageCount();
	}

	public final PdfPage[] getPages()
	{
		return pages;
	}

}
