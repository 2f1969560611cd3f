/*
 * Runs on the UI thread after the query text changes. A query shorter than the minimum only
 * refreshes the row count, while a long enough one clears the results and starts a new search with
 * the adapter as listener.
 */
package com.obnomex.pdf.engine.search;

final class SearchQueryUpdater implements Runnable {
    final SearchResultAdapter adapter;
    private final String query;

    SearchQueryUpdater(SearchResultAdapter adapter, String query) {
        this.adapter = adapter;
        this.query = query;
    }

    @Override
    public final void run() {
        adapter.itemCount = adapter.results.size();
        if (query.length() >= adapter.minQueryLength) {
            adapter.itemCount = 0;
            adapter.results.clear();
            // The new request replaces `activeRequest`, so callbacks from any older request still
            // running fail the adapter's identity check and are ignored.
            adapter.activeRequest = adapter.provider.startSearch(query, adapter);
        }
        adapter.notifyDataSetChanged();
    }
}
