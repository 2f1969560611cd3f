/*
 * Lays out one screen position of the viewer: a single page, two portrait pages side by side, or a
 * custom page built from raw ids. It tracks three index arrays: logical zero-based indices,
 * one-based numbers and raw page indices. It pushes the logical ids into the PageViews.
 * measureWidth or measureHeight must run first, because they fill the bounds that setZoom scales
 * and that later drawing and link lookups depend on. drawPage and getLinksAt then treat a pair as
 * one strip, with the right page offset by the left page's zoomed width.
 */
package com.obnomex.pdf.engine;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import com.obnomex.p4p.media.MediaItem;
import com.obnomex.p4p.media.MediaList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Contains the x,y and width parameters needed for drawing a page or 2 pages.
 */
public final class PdfViewPage {
	/**
	 * Size from the last measure call: integer totals, plus the float size of boundsF.
	 */
	protected int width, height;
	protected float widthF, heightF;
	/**
	 * Set only by the raw-id constructor, where left and right stay null.
	 */
	private boolean customPage = false;
	protected PageView left = null, right = null;

	/**
	 * The view bounds of the full page(both pages)
	 */
	protected Rect bounds = new Rect();

	/**
	 * The view bounds of the full page(both pages) as F
	 */
	protected RectF boundsF = new RectF();
	/**
	 * Values of 1 or less leave zoomedBounds equal to the unzoomed bounds.
	 */
	protected float zoom = 1f;
	protected Rect zoomedBounds = new Rect();
	protected RectF zoomedBoundsF = new RectF();

	private int[] logicalIdx;
	private int[] logicalNo;
	private int[] rawIdx;
	private Object tag;

	/**
	 * A portrait page takes one logical index, and a landscape page takes two while keeping a
	 * single raw index. For base 4, a landscape page gets indices 4 and 5 and numbers 5 and 6.
	 */
	public PdfViewPage(final PageView left, final int logicalIdxBase) {
		this.left = left;
		if (this.left.isPortrait()) {
			logicalIdx = new int[] { logicalIdxBase };
			logicalNo = new int[] { logicalIdxBase + 1 };
			rawIdx = new int[] { this.left.getIndex() };
		} else {
			logicalIdx = new int[] { logicalIdxBase, logicalIdxBase + 1 };
			logicalNo = new int[] { logicalIdxBase + 1, logicalIdxBase + 2 };
			rawIdx = new int[] { this.left.getIndex() };
		}
		this.left.setPageIds(logicalNo);
		this.left.setPageIdsAlt(logicalIdx);
	}

	public PdfViewPage(final PageView left, final PageView right,
			final int logicalIdxBase) {
		// Only two portrait pages can be paired; if either is landscape, construction fails.
		if (left.isLandscape() || right.isLandscape()) {
			throw new IllegalArgumentException();
		} else {
			this.left = left;
			this.right = right;
			logicalIdx = new int[] { logicalIdxBase, logicalIdxBase + 1 };
			logicalNo = new int[] { logicalIdxBase + 1, logicalIdxBase + 2 };
			rawIdx = new int[] { this.left.getIndex(), this.right.getIndex() };
			// Each page receives only its own logical number and index, so the left page gets
			// base+1 and base, and the right gets base+2 and base+1.
			this.left.setPageIds(new int[] { logicalNo[0] });
			this.right.setPageIds(new int[] { logicalNo[1] });
			this.left.setPageIdsAlt(new int[] { logicalIdx[0] });
			this.right.setPageIdsAlt(new int[] { logicalIdx[1] });
		}
	}

	public PdfViewPage(int pageIdBase, int[] rawIds, Object tag) {
		if (rawIds != null && rawIds.length > 0) {
			this.customPage = true;
			this.tag = tag;
			this.logicalIdx = new int[rawIds.length + 2];
			// Slot 0 holds the -1000 marker, slot 1 the base and slots 2 onward the raw ids. All
			// three index arrays are the same array, so rawIdx[0] is the marker too.
			this.logicalIdx[0] = -1000;// placeholder, not a real page index
			this.logicalIdx[1] = pageIdBase;

			System.arraycopy(rawIds, 0, this.logicalIdx, 2, rawIds.length);
			this.logicalNo = this.logicalIdx;
			this.rawIdx = this.logicalIdx;
		} else {
			throw new IllegalArgumentException();
		}

	}

	/**
	 * Converts a view distance into units of the page's scaled width. A landscape page counts
	 * double: 250 px on a 1000 px landscape page gives 0.5, and on a portrait page 0.25.
	 */
	public final float scaleToPage(final float pixel) {
		if (left.isLandscape()) {
			return (pixel * 2f) / left.getScaledWidthF();
		} else {
			return (pixel) / left.getScaledWidthF();
		}
	}

	/**
	 * Returns one past the last logical index, which is the base for the next position. A
	 * landscape page at base 4 returns 6.
	 */
	public final int getLastLogicalIdx() {
		return logicalIdx[logicalIdx.length - 1] + 1;
	}

	public final int measureWidth(final int pageHeight) {
		height = pageHeight;

		// A single page takes its bounds from the PageView; a pair sums both scaled widths and
		// uses the taller height for the float bounds.
		if (right == null) {
			width = left.setScaledHeight(pageHeight);
			bounds.set(left.getViewBounds());
			boundsF.set(left.getViewBoundsF());
			widthF = boundsF.width();
			heightF = boundsF.height();
		} else {
			width = left.setScaledHeight(pageHeight)
					+ right.setScaledHeight(pageHeight);
			bounds.set(0, 0, width, height);
			boundsF.set(0f, 0f,
					left.getViewBoundsF().width()
							+ right.getViewBoundsF().width(), Math.max(left
							.getViewBoundsF().height(), right.getViewBoundsF()
							.height()));
			widthF = boundsF.width();
			heightF = boundsF.height();
		}
		return width;
	}

	public final int measureHeight(int pageWidth, final boolean baseMode) {
		// In base mode a landscape page is measured at twice the requested width, so a spread
		// fills two page slots.
		if (left.isLandscape() && baseMode) {
			pageWidth += pageWidth;
		}
		if (right == null) {
			this.width = pageWidth;
			height = left.setScaledWidth(pageWidth);
			bounds.set(left.getViewBounds());
			boundsF.set(left.getViewBoundsF());
			widthF = boundsF.width();
			heightF = boundsF.height();
		} else {
			this.width = pageWidth;
			// A pair splits the width in half with a right shift, 1080 giving 540 each, and the
			// taller page sets the height.
			int x = pageWidth >> 1;
			height = Math.max(left.setScaledWidth(x), right.setScaledWidth(x));
			bounds.set(0, 0, width, height);
			boundsF.set(0f, 0f,
					left.getViewBoundsF().width()
							+ right.getViewBoundsF().width(), Math.max(left
							.getViewBoundsF().height(), right.getViewBoundsF()
							.height()));
			widthF = boundsF.width();
			heightF = boundsF.height();
		}

		return height;
	}

	public final List<MediaItem> getLinksAt(final PdfViewContract core, final float x,
			final float y) {
		final int[] rawIdx = this.rawIdx;

		final List results = new ArrayList();

		// The coordinates are tested as given against the left page's links, so they must already
		// be in that page's space.
		final List rawLeft = core.getPageLinks(rawIdx[0]);
		if (rawLeft != null) {
			MediaItem item;
			for (int i = 0; i < rawLeft.size(); i++) {
				item = (MediaItem) rawLeft.get(i);
				if (item.getPageRect().contains(x, y)) {
					results.add(item);
				}
			}
		}

		List rawRight = null;

		if (rawIdx.length > 1) {
			rawRight = core.getPageLinks(rawIdx[1]);
		}
		if (rawRight != null) {
			MediaItem item;
			for (int i = 0; i < rawRight.size(); i++) {
				item = (MediaItem) rawRight.get(i);
				// For the right page, x is shifted left by the left page's zoomed width so that it
				// is measured from the right page's own edge.
				if (item.getPageRect().contains(x - left.getZoomBoundsF().width(),y)) {
					results.add(item);
				}
			}
		}

		// Hits from both pages are merged into one list ordered by MediaList.COMPARATOR; with no
		// hits, an empty list is returned.
		if (!results.isEmpty()) {
			Collections.sort(results, MediaList.COMPARATOR);
		}
		return results;
	}

	public final void setZoom(final float zoom, final boolean resetTiles) {
		this.zoom = zoom;
		if (left != null) {
			left.setZoom(this.zoom, resetTiles);
		}
		if (right != null) {
			right.setZoom(this.zoom, resetTiles);
		}
		if (this.zoom <= 1f) {
			zoomedBounds.set(bounds);
			zoomedBoundsF.set(boundsF);
		} else {
			// Each edge is scaled from the origin, and the int bounds truncate the float values:
			// (0,0,500,700) at zoom 1.5 becomes (0,0,750,1050).
			zoomedBoundsF.left = boundsF.left * this.zoom;
			zoomedBoundsF.top = boundsF.top * this.zoom;
			zoomedBoundsF.right = boundsF.right * this.zoom;
			zoomedBoundsF.bottom = boundsF.bottom * this.zoom;

			zoomedBounds.left = (int) zoomedBoundsF.left;
			zoomedBounds.top = (int) zoomedBoundsF.top;
			zoomedBounds.right = (int) zoomedBoundsF.right;
			zoomedBounds.bottom = (int) zoomedBoundsF.bottom;
		}
	}

	public final void drawPage(final Canvas canvas, PdfView pdfView,
			final boolean waitOnIdle, final boolean tiling) {
		if (right == null) {
			left.draw(canvas, pdfView, waitOnIdle, waitOnIdle, tiling);
		} else {
			// save and restore undo the translate, so the caller's canvas state is unchanged after
			// a pair is drawn.
			canvas.save();
			left.draw(canvas, pdfView, waitOnIdle, waitOnIdle, tiling);
			canvas.translate(left.getZoomBounds().width(), 0f);
			right.draw(canvas, pdfView, waitOnIdle, waitOnIdle, tiling);
			canvas.restore();
		}
	}

	public final boolean isBefore(PdfViewPage p) {
		// True only when this position ends before p starts, comparing the last logical index here
		// with p's first.
		return logicalIdx[logicalIdx.length - 1] < p.logicalIdx[0];
	}

	/**
	 * Returns the internal array itself, so a caller that changes it also changes this page.
	 */
	public final int[] getLogicalIdx() {
		return logicalIdx;
	}

	public final int[] getLogicalNo() {
		return logicalNo;
	}

	public final int[] getRawIdx() {
		return rawIdx;
	}

	public final Rect getBounds() {
		return bounds;
	}

	public final boolean isCustomPage() {
		return customPage;
	}

	@Override
	public final String toString() {
		return "PdfViewPage [mIsCustomPage=" + customPage
				+ ", mLogicalPageIdx=" + Arrays.toString(logicalIdx)
				+ ", mLogicalPageNo=" + Arrays.toString(logicalNo)
				+ ", mRawPageIdx=" + Arrays.toString(rawIdx) + "]";
	}
}
