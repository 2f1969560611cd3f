/*
 * Callbacks a running search delivers: the start of each page, each page's results, and the final
 * list. Each one passes the request so that receivers can ignore callbacks from superseded
 * searches.
 */
package com.obnomex.pdf.engine.search;

import com.obnomex.pdf.engine.PageView;

import java.util.List;

public interface SearchListener {
    void onPageStart(SearchRequest request, PageView pageView);
    void onSearchDone(SearchRequest request, List<SearchResult> resultList);
    void onPageResults(SearchRequest request, List<SearchResult> resultList);
}
