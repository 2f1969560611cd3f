/*
 * One row of the page list: its index, its one-based start, its display title and a single-page
 * flag.
 */
package com.obnomex.pdf.engine;

public final class PageItem {
	final PDFOverlayActivity activity;

	protected PageItem(PDFOverlayActivity activity) {
		this.activity = activity;
		title = null;
		isSinglePage = true;
	}

	public int pageIdx;
	public int startPage;
	public String title;
	public boolean isSinglePage;
}
