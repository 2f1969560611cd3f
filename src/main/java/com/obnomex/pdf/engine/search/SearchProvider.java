package com.obnomex.pdf.engine.search;

/**
 * A source of text search: startSearch runs a query and reports to the listener.
 */
public interface SearchProvider {

    SearchRequest startSearch(String query, SearchListener listener);

    boolean isAvailable();
}
