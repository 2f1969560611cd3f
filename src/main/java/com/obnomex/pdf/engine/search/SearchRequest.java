package com.obnomex.pdf.engine.search;

/**
 * A running search, as returned by SearchProvider.startSearch.
 */
public interface SearchRequest {

    void cancel();

    String getQuery();
}
