/*
 * One tile slot of a page; showDocument adds one per fit page, otherwise two with fullPage set,
 * preview false then true.
 */
package com.obnomex.doc.engine;

public final class PageTile {
	final DocEngine engine;

	int pageIndex;

	
	boolean fullPage,
		preview;
	
	public PageTile(DocEngine engine, int pageIndex, boolean top, boolean thumbnail) {
		this.engine = engine;
		this.pageIndex = pageIndex;
		this.fullPage = top;
		this.preview = thumbnail;
	}
	
}
