/*
 * Runs on the list's thread through `post`; it copies the result count into `itemCount` and
 * refreshes the list, so the count and the data change together on that thread.
 */
package com.obnomex.pdf.engine.search;

final class ResultCountUpdater implements Runnable {
    final SearchResultAdapter adapter;

    ResultCountUpdater(SearchResultAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void run() {
        adapter.itemCount = adapter.results.size();
        // One extra footer row is shown while a search is scanning pages or after it has finished.
        if (adapter.searchDone || adapter.highlightPages != null) {
            adapter.itemCount += 1; // display row with text about search result (num results/loading)
        }
        adapter.notifyDataSetChanged();
    }
}
