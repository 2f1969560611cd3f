package com.obnomex.pdf.engine;

import android.graphics.Bitmap;

import com.obnomex.doc.engine.DocumentRenderer;
import com.obnomex.doc.engine.ThumbsStore;

/**
 * The doc engine's renderer for one PDF file: page count, page sizes and page images come from
 * PDFCore. Pages wider than high count as spreads; the page being viewed is selected in the core
 * before it is drawn.
 */
public final class PdfCoreRenderer extends DocumentRenderer {

	private final PDFCore core;

	public PdfCoreRenderer(String path) {
		this.core = new PDFCore(path, 64);
		this.thumbs = new ThumbsStore(path);
	}

	@Override
	protected final boolean canLoad() {
		return core.getPages() != null || core.open();
	}

	@Override
	protected final int getPageCount() {
		return core.getPageCount();
	}

	@Override
	protected final int getPageWidth(int pageIndex) {
		return core.getPage(pageIndex).pageWidth;
	}

	@Override
	protected final int getPageHeight(int pageIndex) {
		return core.getPage(pageIndex).pageHeight;
	}

	@Override
	protected final float getZoom(int pageIndex) {
		return (float) getPageWidth(pageIndex) / getPageHeight(pageIndex);
	}

	@Override
	protected final boolean isPageChangeAllowed() {
		return true;
	}

	@Override
	protected final boolean isPrimaryReady() {
		return true;
	}

	@Override
	protected final boolean isSharpReady() {
		return true;
	}

	@Override
	protected final void renderPage(int pageIndex, Bitmap bitmap, int fullWidth, int fullHeight, int left, int top, int width, int height) {
		if (pageIndex == currentPageIndex) {
			core.addRecentPage(pageIndex);
		}
		core.drawPage(pageIndex, bitmap, fullWidth, fullHeight, left, top, width, height);
	}

	@Override
	public final void close() {
		clearTiles();
		core.setOpen(false);
	}
}
