/*
 * Owns every tile bitmap for a renderer: a pool of equal page tiles, one zoom tile, and one
 * preview tile used as the mid tile. initTiles allocates them as far as memory allows. obtainTile
 * hands spare tiles to pages, and prioritize returns the tiles of distant pages to the spare list.
 * For background thumbnails, the render thread borrows one tile with detachFarthestTile, fills it
 * through getTile, and gives it back with releaseDetached.
 */
package com.obnomex.doc.engine;

import android.graphics.Bitmap;

import java.util.Vector;

public final class TilePool
{
	private DocumentRenderer renderer;

	/**
	 * tiles holds every pooled tile, and spareTiles holds the subset currently without a page.
	 */
	private Vector<Tile> tiles = new Vector<Tile>();

	private Vector<Tile> spareTiles = new Vector<Tile>();

	private Tile previewTile;
	private Tile zoomTile;

	/**
	 * At most one tile is out of the pool at a time, lent to thumbnail filling.
	 */
	private Tile detachedTile = null;

	public final int initTiles(DocumentRenderer renderer, int numTiles, int tilew, int tileh, int zoomW, int zoomH, int previewW, int previewH, int bitmapSize)
	{
		clearTiles();

		this.renderer = renderer;

		// s is 1448, so the test bitmap is 724 by 724 ARGB, about 2 MB; it is held while the tiles
		// are allocated and recycled at the end.
		final int s = (int) Math.round(Math.sqrt(2097152));

		final Bitmap testBitmap = Bitmap.createBitmap(s>>1, 2097152 / s>>1, Bitmap.Config.ARGB_8888);

		// throws OutOfMemoryError
		for (int i = 0; i < numTiles; i++)
		{
			try
			{
				Tile t = new Tile(tilew, tileh, renderer);
				tiles.add(t);
			}
			catch (OutOfMemoryError oe)
			{
				// Fewer tiles than requested is accepted, and the count actually created is
				// returned.
				break;
			}
		}

		// Every new tile starts spare.
		spareTiles = (Vector<Tile>) tiles.clone();

		try
		{
			zoomTile = new Tile(zoomW, zoomH, renderer);
		}
		catch (OutOfMemoryError oe)
		{
			// try smaller
			float minScale = (float) (tilew << 1) / (float) zoomW;
			float delta = Math.abs(1.f-minScale);
			float d = delta / 5.f;
			float scale = 1.f - d;

			while (scale > minScale)
			{
				try
				{
					int w = Math.round(zoomW * scale);
					int h = Math.round(zoomH * scale);

					zoomTile = new Tile(w, h, renderer);
					break;
				}
				catch (OutOfMemoryError le)
				{
					// ignore
				}

				scale -= d;
			}
		}

		try
		{
			previewTile = new Tile(previewW, previewH, renderer);
		}
		catch (OutOfMemoryError oe)
		{

			// try smaller
			float minScale = (float) (tilew << 1) / (float) previewW;
			float delta = Math.abs(1.f-minScale);
			float d = delta / 5.f;
			float scale = 1.f - d;

			while (scale > minScale)
			{
				try
				{
					int w = Math.round(previewW * scale);
					int h = Math.round(previewH * scale);

					previewTile = new Tile(w, h, renderer);
					break;
				}
				catch (OutOfMemoryError le)
				{
					// ignore
				}

				scale -= d;
			}
		}

		testBitmap.recycle();
		return tiles.size();
	}

	public final Tile getTile(int index)
	{
		// Must follow detachFarthestTile, which the render thread calls just before this.
		final PdfPage page = renderer.getPage(index);
		detachedTile.assignPreview(page);
		return detachedTile;
	}

	public final boolean isEmpty()
	{
		return tiles.isEmpty();
	}

	public final Tile obtainTile(PdfPage page)
	{
		Tile t = null;

		if (spareTiles.size() > 0)
		{
			// Returns null when every tile already has a page.
			t = spareTiles.firstElement();
			spareTiles.remove(0);
			t.assignPage(page);
		}

		return t;
	}

	public final void clearTiles()
	{
		if (previewTile != null)
			previewTile.recycle();

		previewTile = null;

		if (zoomTile != null)
			zoomTile.recycle();

		zoomTile = null;

		for (int i = 0; i < tiles.size(); i++)
			tiles.get(i).recycle();

		tiles.setSize(0);
	}

	int currentPage = -1;
	public final synchronized void prioritize(PdfPage currentPage, ViewportState view)
	{
		// Runs once per change of current page; repeated calls for the same page return at once.
		if(this.currentPage == currentPage.getPageIndex())
			return;

		// Collects the current page and its neighbours, alternating next and previous while moving
		// outward. With 4 tiles on page 5 of 20, the owners are 5, 6, 4, 7 and 3, because max is
		// tested only once per pair.
		int max = Math.min(tiles.size(), view.getPageCount());

		Vector<TileOwner> owners = new Vector<TileOwner>();

		owners.add(currentPage);

		int delta = 1;

		while (max > 1)
		{
			if (currentPage.getPageIndex() + delta < view.getPageCount())
			{

				PdfPage p = view.getPage(currentPage.getPageIndex() + delta);
				owners.add(p);
				max--;
			}

			if (currentPage.getPageIndex() - delta >= 0)
			{

				PdfPage p = view.getPage(currentPage.getPageIndex() - delta);
				owners.add(p);
				max--;
			}

			delta++;
		}

		for (int i = 0; i < tiles.size(); i++)
		{
			Tile t = tiles.get(i);

			TileOwner o = t.getOwner();

			if (o == null)
				continue;

			// Tiles on pages outside that set leave their page and become spare.
			if (!owners.contains(o))
			{
				o.removeTile(t);

				spareTiles.add(t);
			}
		}

		currentPage.computeFit(view.getViewRect(), view.docViewer.settings, 0);

		for (int i = 1; i < owners.size(); i++)
		{
			final PdfPage p = (PdfPage)owners.get(i);
			if (!p.hasOverlayTask())
				p.computeFit(view.getViewRect(), view.docViewer.settings, Math.abs( p.getPageIndex() - currentPage.getPageIndex()) + 3);
		}

		this.currentPage = currentPage.getPageIndex();
	}

	public final Tile getPreviewTile(PdfPage page)
	{
		Tile t = null;

		if (previewTile != null)
		{
			t = previewTile;
			previewTile.assignPageMid(page);
		}

		return t;
	}

	public final boolean isPreviewMissing()
	{
		return previewTile == null;
	}

	public final Tile getZoomTile()
	{
		return zoomTile;
	}

	public final void detachFarthestTile()
	{
		if (detachedTile == null)
		{
			// Picks the tile with the largest priority value, keeping the first one on ties; tiles
			// must not be empty.
			detachedTile = tiles.firstElement();

			for (int i = 0; i < tiles.size(); i++)
			{
				Tile t = tiles.get(i);

				if (t.priority > detachedTile.priority)
					detachedTile = t;
			}

			TileOwner o = detachedTile.getOwner();
			if (o != null)
				o.removeTile(detachedTile);
			else
				spareTiles.remove(detachedTile);
			tiles.remove(detachedTile);
		}
	}

	public final void releaseDetached()
	{
		if (detachedTile != null)
		{
			// The returned tile rejoins tiles but not spareTiles.
			tiles.add(detachedTile);
			detachedTile = null;
		}
	}

}
