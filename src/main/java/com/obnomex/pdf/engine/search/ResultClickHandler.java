/*
 * Runs on the list's thread after a result row is clicked. It stores the clicked result as the
 * adapter's selection, closes the search panel and overlay, jumps to the result's page, and asks
 * the overlay to dismiss after 500 ms.
 */
package com.obnomex.pdf.engine.search;

import com.obnomex.pdf.PdfReaderActivity;

final class ResultClickHandler implements Runnable {
    final SearchResultAdapter adapter;
    private final ResultViewHolder holder;

    ResultClickHandler(SearchResultAdapter searchResultAdapter, ResultViewHolder h) {
        adapter = searchResultAdapter;
        holder = h;
    }

    @Override
    public final void run() {
        adapter.selectedResult = holder.result;
        PdfReaderActivity.getInstance().getOverlay().closeSearch();
        PdfReaderActivity.getInstance().getOverlay().close();
        PdfReaderActivity.getInstance().selectLogicalPage(holder.result.getPage().getPageIdsAlt(), false);
        PdfReaderActivity.getInstance().getOverlay().dismissDelayed(500);
    }
}
