/*
 * Supplies a cache key and per-placeholder values for rendering an article.
 */
package com.obnomex.p4p.media;

public interface ArticleData {
    Object getKey();
    
    String getValue(String htmlKey);
}
