/*
 * Media item carrying structured article text, and an ArticleData source for ArticleTemplate. The
 * constructor rejects types other than article_json, copies the optional text fields (null when
 * absent), and keeps the content object whose keys feed template placeholders.
 */
package com.obnomex.p4p.media;

import org.json.JSONException;
import org.json.JSONObject;

public final class ArticleJsonMedia extends MediaItem implements ArticleData {
    
    final MediaList owner;

    private int documentId;
    private String headline;
    private String subheadline;
    private String teaser;
    private String shortTitle;
    private String author;
    private String kicker;
    private String introText;
    private String section;
    private String book;
    private String text;
    private JSONObject content;
    private String resort;
    
    protected ArticleJsonMedia(final MediaList owner, final JSONObject json, final int index, final int page) throws JSONException {
        super(owner, json, index, page);
        this.owner = owner;
        
        if (!mediaType.equalsIgnoreCase("article_json")) {
            throw new JSONException("Bad media type!");
        }
        // -1 marks a missing documentId and triggers the derived id below.
        this.documentId = json.optInt("documentId", -1);
        this.headline = json.optString("hauptzeile", null);
        this.subheadline = json.optString("unterzeile", null);
        this.teaser = json.optString("teaser", null);
        this.shortTitle = json.optString("kurztitel", null);
        this.author = json.optString("autorzeile", null);
        this.kicker = json.optString("dachzeile", null);
        this.introText = json.optString("vorspann", null);
        this.section = json.optString("rubrik", null);
        this.book = json.optString("buch", null);
        this.text = json.optString("text", null);
        this.content = json.optJSONObject("content");
        this.resort = json.optString("resort", "");
        
        if (this.documentId == -1) {
            // Puts order in the high bits and the page's low 16 bits in the low ones: order 3 on
            // page 5 gives (3 << 16) | 5 = 196613.
            this.documentId = (this.order << 16)|(0xffff & page);
        }
    }
    
    @Override
    public final Object getKey() {
        // The item itself serves as the render-cache key in ArticleTemplate.
        return this;
    }
    
    @Override
    public final String getValue(final String key) {
        // Null when there is no content object or it lacks the key, which makes ArticlePage drop
        // that placeholder.
        return (this.content != null ? this.content.optString(key, null) : null);
    }
}
