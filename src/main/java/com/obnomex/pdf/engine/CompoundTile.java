/*
 * Renders a page at a given pixel size, either as one bitmap through the base Tile or, when the
 * owner reports that the size exceeds its tile limits, as a grid of sub-bitmaps. moveInto marks
 * the grid cells that touch the visible rectangle and widens that block band by band until a
 * memory budget runs out. ensureBitmap then gives bitmaps only to marked cells, reusing freed ones
 * of equal size; load renders each allocated cell through the page renderer, and drawTo paints
 * every allocated cell at its grid position. When tileRects is null (the unsplit case) every
 * overridden method defers to Tile.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.obnomex.pdf.TileCallbacks;

import java.util.ArrayList;

public final class CompoundTile extends Tile {
	
	final PdfPageTileManager owner;
	
	/**
	 * Cells that should hold a bitmap after the next ensureBitmap; all grids here are indexed
	 * [col][row], where col runs down the page and row runs across it.
	 */
	protected boolean[][] dirty;
	protected Rect[][] tileRects;
	protected android.graphics.Bitmap[][] bitmaps;
	
	protected Rect srcRect = new Rect();
	protected RectF fullBounds = new RectF();
	
	/**
	 * Bytes for the whole grid at owner.bytesPerPixel, summed once in the constructor; getByteSize
	 * caps what is reported.
	 */
	protected int byteCount = 0;
	
	protected CompoundTile(final PdfPageTileManager owner, final int userMode, final int pageNumber, final int eWidth, final int eHeight, final Rect initialRect, final boolean shouldRequeue, final com.obnomex.pdf.TileCallbacks callbacks) {
		
		super(owner, pageNumber, callbacks, false);
		this.owner = owner;
		// TileQueueThread calls loadFromFile only for priority 5, so this tile takes the
		// loadFromCache path there.
		this.priority = 2;
		
		this.pageWidth = eWidth;
		this.pageHeight = eHeight;
		// Unsplit, the tile renders the whole page at this size.
		region.set(0, 0, eWidth, eHeight);
		
		// Cells are of near equal size and the last row and column take the remainder: eWidth 1100
		// gives 3 cells across, 366, 366 and 368 wide.
		if (owner.exceedsTileLimits(eWidth, eHeight)) {
			
			// sub-tiles of at most 512 pixels per side
			int splitRows = eWidth / 512 + ((eWidth % 512 > 0) ? 1 : 0); 
			int splitCols = eHeight / 512 + ((eHeight % 512 > 0) ? 1 : 0);
			
			int cWidth = eWidth / splitRows;
			int cHeight = eHeight / splitCols;
			
			int lastWidth = this.pageWidth - (splitRows - 1) * cWidth;
			int lastHeight = this.pageHeight - (splitCols - 1) * cHeight;
			
			this.tileRects = new Rect[splitCols][splitRows];
			this.dirty = new boolean[splitCols][splitRows];
			this.bitmaps = new android.graphics.Bitmap[splitCols][splitRows];
			
			for (int col = 0; col < splitCols; col++) {
				for (int row = 0; row < splitRows; row++) {
					Rect cRect = new Rect(row * cWidth, col * cHeight, row * cWidth + cWidth, col * cHeight + cHeight);
					if (row == splitRows - 1) cRect.right = cRect.left + lastWidth;
					if (col == splitCols - 1) cRect.bottom = cRect.top + lastHeight;
					this.tileRects[col][row] = cRect;
					this.byteCount += cRect.width() * cRect.height() * owner.bytesPerPixel;
				}
			}
		}
		
		// Marks the first set of cells to render; the cells and the page size must be set before
		// this call.
		moveInto(initialRect);
		
		this.cacheKey = PdfPageTileManager.tileKey(pageNumber, 2L, eWidth, eHeight);
		
	}
	
	@Override
	public final void moveInto(Rect children) {
		if (this.tileRects != null) {
			
			this.ready = false;
			// The budget is one largeTileSize, doubled when the page is wider than tall.
			int memLimit = (this.pageWidth > this.pageHeight ? owner.largeTileSize << 1 : owner.largeTileSize) - 0;
			
			// These defaults hold only if no cell meets the rectangle; the region then spans the
			// whole grid while no cell is marked.
			int minRow = 0;
			int minCol = 0;
			int minX = Integer.MAX_VALUE;
			int minY = Integer.MAX_VALUE;
			
			int maxRow = tileRects[0].length - 1;
			int maxCol = tileRects.length - 1;
			int maxX = Integer.MIN_VALUE;
			int maxY = Integer.MIN_VALUE;
			
			for (int col = 0; col < tileRects.length; col++) {
				for (int row = 0; row < tileRects[col].length; row++) {
					Rect cRect = tileRects[col][row];
					// Each cell that meets the visible rectangle is marked and charged its full
					// size against the budget.
					if (Rect.intersects(cRect, children)) {
						dirty[col][row] = true;
						memLimit -= cRect.width() * cRect.height() * owner.bytesPerPixel;
						if (cRect.left < minX) {
							minX = cRect.left;
							minRow = row;
						}
						if (cRect.top < minY) {
							minY = cRect.top;
							minCol = col;
						}
						if (cRect.right > maxX) {
							maxX = cRect.right;
							maxRow = row;
						}
						if (cRect.bottom > maxY) {
							maxY = cRect.bottom;
							maxCol = col;
						}
					}
					else {
						dirty[col][row] = false;
					}
				}
			}
			
			// Expansion stops once less than one 512 by 512 cell's worth of bytes is left.
			int minSize = 262144 * owner.bytesPerPixel;
			// Grow the dirty region one band per side until the memory budget is spent
			int ignoreDirs = 0;
			// Each pass adds at most one band below, above, right and left, in that order.
			// ignoreDirs collects one bit per edge that has already reached the grid border, and
			// 15 means all four have. A band is charged whole, so memLimit can end below zero.
			while (memLimit > (minSize) && ignoreDirs != 15) {
								
				if (maxCol < tileRects.length - 1) {
					maxCol++;
					for (int row = minRow; row <= maxRow; row++) {
						Rect cRect = tileRects[maxCol][row];
						dirty[maxCol][row] = true;
						memLimit -= cRect.width() * cRect.height() * owner.bytesPerPixel;
					}
				}
				else {
					ignoreDirs |= 1;
				}
				
				if (memLimit < minSize) break;
				
				if (minCol > 0) {
					minCol--;
					for (int row = minRow; row <= maxRow; row++) {
						Rect cRect = tileRects[minCol][row];
						dirty[minCol][row] = true;
						memLimit -= cRect.width() * cRect.height() * owner.bytesPerPixel;
					}
				}
				else {
					ignoreDirs |= 2;
				}

				if (memLimit < minSize) break;
				
				if (maxRow < tileRects[0].length - 1) {
					maxRow++;
					for (int col = minCol; col <= maxCol; col++) {
						Rect cRect = tileRects[col][maxRow];
						dirty[col][maxRow] = true;
						memLimit -= cRect.width() * cRect.height() * owner.bytesPerPixel;
					}
				}
				else {
					ignoreDirs |= 4;
				}
				
				if (memLimit < minSize) break;
				
				if (minRow > 0) {
					minRow--;
					for (int col = minCol; col <= maxCol; col++) {
						Rect cRect = tileRects[col][minRow];
						dirty[col][minRow] = true;
						memLimit -= cRect.width() * cRect.height() * owner.bytesPerPixel;
					}
				}
				else {
					ignoreDirs |= 8;
				}
			}			
			
			// The region runs from the top-left marked cell to the bottom-right one, and
			// bitmapRect matches it in page pixels.
			region.set(tileRects[minCol][minRow].left, tileRects[minCol][minRow].top, tileRects[maxCol][maxRow].right, tileRects[maxCol][maxRow].bottom);
			bitmapRect.set(region);
			
		}
		else super.moveInto(children);
	}

	@Override
	public final boolean drawTo(final Canvas canvas, final Rect r, final Paint paint) {
		// Each allocated bitmap is drawn stretched from its full size into its cell's page
		// rectangle; r is not used here, and true is returned however many cells have bitmaps.
		if (this.tileRects != null) {
			for (int col = 0; col < this.tileRects.length; col++) {
				for (int row = 0; row < this.tileRects[col].length; row++) {
					if (this.bitmaps[col][row] != null) {
						Rect gRect = this.tileRects[col][row];
						srcRect.set(0, 0, this.bitmaps[col][row].getWidth(), this.bitmaps[col][row].getHeight());
						canvas.drawBitmap(this.bitmaps[col][row], srcRect, gRect, paint);
					}
				}
			}
			return true;
		}
		else return super.drawTo(canvas, r, paint);
	}
	
	@Override	
	protected final int getByteSize() {
		// TileCache sizes entries by this value, so a split tile never counts for more than
		// largeTileSize there.
		return this.byteCount > owner.largeTileSize ? owner.largeTileSize : this.byteCount;
	}
	
	@Override
	protected final synchronized boolean load() {
		
		if (this.tileRects == null) {
			return super.load();
		}
		else {

			try {
				// While a listener is still held, the tile becomes the owner's current tile and is
				// cached under its key before rendering starts.
				if (this.listener.get() != null) {					
					owner.currentTile = this;
					owner.tileCache.put(this.cacheKey, this);
				}

				// If bitmaps could not be obtained, the method returns false and ready stays
				// false.
				if (this.ensureBitmap()) {
					
					if (owner.isRecentPage(this.rawPageIdx)) {
						PageRenderer.getInstance().openPage(this.rawPageIdx);
					}
					
					for (int col = 0; col < this.bitmaps.length; col++) {
						for (int row = 0; row < this.bitmaps[col].length; row++) {
							if (this.bitmaps[col][row] != null) {
								Rect bounds = this.tileRects[col][row];
								// The renderer gets the full page size plus the cell's offset and
								// size, so each bitmap receives only its slice of the page.
								PageRenderer.getInstance().renderPage(this.rawPageIdx, this.bitmaps[col][row], this.pageWidth, this.pageHeight, bounds.left, bounds.top, bounds.width(), bounds.height());
							}
						}
					}
					
				}
				else return false;			
				
				// ready is set before the callback, so the listener sees a finished tile.
				this.ready = true;
				
				if (this.listener.get() != null) {
					TileCallbacks listener = this.listener.get();
					if (this.region.width() == this.pageWidth) {
						this.region.height();
						int height = this.pageHeight;
					}
					listener.onTileLoaded(this);
				}	

				this.ready = true;
				
				return true;
				
			}
			catch (Throwable e) {
				// Any failure while rendering is logged and reported as false, with ready left as
				// it was.
				Log.e(PdfPageTileManager.TAG, "CompoundTile Render Error", e);
				return false;
			}
			
		}
						
	}
	
	@Override 
	protected final boolean ensureBitmap() {
		
		
		if (this.tileRects == null) {
			return super.ensureBitmap();
		}
		
		try {
			int width;
			int height;
			
			ArrayList<android.graphics.Bitmap> freeList = new ArrayList<android.graphics.Bitmap>();
			for (int col = 0; col < this.bitmaps.length; col++) {
				for (int row = 0; row < this.bitmaps[col].length; row++) {
					if (this.bitmaps[col][row] != null) {
						freeList.add(this.bitmaps[col][row]);
						this.bitmaps[col][row] = null;
					}
				}
			}
			
			if (freeList.size() > 0) {
				// reuse freed bitmaps of matching size for the dirty sub-tiles
				for (int col = 0; col < this.bitmaps.length; col++) {
					for (int row = 0; row < this.bitmaps[col].length; row++) {
						if (!this.dirty[col][row]) continue;
						for (int nR = 0; nR < freeList.size(); nR++) {
							android.graphics.Bitmap fBmp = freeList.get(nR);
							int fbw = fBmp.getWidth();
							int fbh = fBmp.getHeight();
							if (fbw == this.tileRects[col][row].width() && fbh == this.tileRects[col][row].height()) {
								this.bitmaps[col][row] = fBmp;
								freeList.remove(nR);
								break;
							}
						}				
					}
				}
		
				for (int nR = 0; nR < freeList.size(); nR++) {
					freeList.get(nR).recycle();
				}
				freeList.clear();
			}
			
			for (int col = 0; col < this.bitmaps.length; col++) {
				for (int row = 0; row < this.bitmaps[col].length; row++) {
					if (!this.dirty[col][row] || this.bitmaps[col][row] != null) continue;
					width = this.tileRects[col][row].width();
					height = this.tileRects[col][row].height();
					this.bitmaps[col][row] = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
				}
			}
			
			return true;
		}
		catch (OutOfMemoryError oome) {
			Log.e(PdfPageTileManager.TAG, "NO MEMORY FOR TILE: [" + this.rawPageIdx + "," + region.width() + "," + region.height() + "]");
			return false;
		}

	}
	
	@Override
	protected final synchronized void recycleBitmap() {
		// ready is cleared before the bitmaps are freed; since the method is synchronized, it
		// cannot overlap load.
		this.ready = false;
		if (this.bitmaps != null) {
			for (int col = 0; col < this.bitmaps.length; col++) {
				for (int row = 0; row < this.bitmaps[col].length; row++) {
					if (this.bitmaps[col][row] != null) {
						this.bitmaps[col][row].recycle();
						this.bitmaps[col][row] = null;
					}
				}
			}
		}
	}

}
