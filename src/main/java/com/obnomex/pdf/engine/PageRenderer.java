package com.obnomex.pdf.engine;

import android.graphics.Bitmap;

/**
 * Renders raw pages through the PdfSource of each page (the page's own core for a page-per-download
 * document).
 */
public final class PageRenderer {

	private static final PageRenderer instance = new PageRenderer();

	public static PageRenderer getInstance() {
		return instance;
	}

	/**
	 * Makes the page the source's current one.
	 */
	public final void openPage(final int rawPageIdx) {
		final PdfSource source = PdfPageTileManager.pageAt(rawPageIdx).getSource();
		if (source != null) {
			source.addRecentPage(rawPageIdx);
		}
	}

	/**
	 * Draws the region at left/top of width x height of the page scaled to fullWidth x fullHeight.
	 */
	public final void renderPage(final int rawPageIdx, final Bitmap bitmap, final int fullWidth, final int fullHeight,
			final int left, final int top, final int width, final int height) {
		final PdfSource source = PdfPageTileManager.pageAt(rawPageIdx).getSource();
		if (source == null) {
			throw new IllegalStateException("page not available: " + rawPageIdx);
		}
		source.drawPage(rawPageIdx, bitmap, fullWidth, fullHeight, left, top, width, height);
	}
}
