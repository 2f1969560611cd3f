/*
 * Runs one search on its own thread, started from the constructor. For each page of the current
 * document, it reports the page start, calls the provider's `searchPage`, and reports that page's
 * results. The results of all pages are collected for the final `onSearchDone`. `cancel` sets a
 * flag that is checked before each page and before each result callback.
 */
package com.obnomex.pdf.engine.search;

import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PageView;

import java.util.ArrayList;
import java.util.List;

final class SearchThread extends Thread implements SearchRequest {

    private String query;
    private boolean cancelled = false;
    private SearchListener listener;
    private List<SearchResult> results = new ArrayList<SearchResult>();
    final WordIndexSearchProvider provider;
    private boolean finished = false;

    SearchThread(WordIndexSearchProvider provider, String query, SearchListener listener) {
        super();
        this.provider = provider;
        this.query = query;
        this.listener = listener;
        // Starting in the constructor means `startSearch` returns an already running request.
        start();
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public String getQuery() {
        return query;
    }

    @Override
    public void run() {
        // With no document open, the thread ends without any callback, so the listener never gets
        // `onSearchDone`.
        if (PdfReaderActivity.getDocument() == null) {
            return;
        }

        PageView[] pages = PdfReaderActivity.getDocument().getPages();
        for (int i = 0; i < pages.length; i++) {
            // Cancellation takes effect only between pages; a page already being searched
            // finishes, but its results are not reported.
            if (cancelled) {
                return;
            }

            if (listener != null) {
                listener.onPageStart(this, pages[i]);
            }
            List<SearchResult> pageResult = provider.searchPage(i, query);
            results.addAll(pageResult);
            if (listener != null && !cancelled) {
                listener.onPageResults(this, pageResult);
            }
        }
        finished = true;

        if (listener != null && !cancelled) {
            listener.onSearchDone(this, results);
        }
    }
}
