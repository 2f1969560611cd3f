/*
 * Defines what a page layout can ask of its view: readiness, drawing, zoom and fling state, the
 * current layout and tile manager, a page's links, redraws and link selection.
 */
package com.obnomex.pdf.engine;

import com.obnomex.p4p.media.MediaItem;

import java.util.List;

public interface PdfViewContract {

	public boolean isPageReady();

	public boolean isDrawing();

	public boolean isZoomed();

	public boolean isFlinging();

	public PdfViewPage getLayout();

	public void onScrollStop();

	public PdfPageTileManager getDocument();

	public List<MediaItem> getPageLinks(int rawIdx);

	public void invalidateView();

	public boolean setSelection(final List<MediaItem> items);
}
