package com.obnomex.p4p.media;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ArticleHtmlMedia extends MediaItem {
    final MediaList owner;
    protected File smallFile;
    protected File bigFile;
    protected File originalFile;
    protected String smallUrl;
    protected String bigUrl;
    protected String originalUrl;

    protected ArticleHtmlMedia(final MediaList owner, final JSONObject json, final int index, final int page) throws JSONException {
        super(owner, json, index, page);
        this.owner = owner;
        
        if (!this.mediaType.equalsIgnoreCase("article_html")) {
            throw new JSONException("Bad media type!");
        } 
        final JSONArray sourceList = new JSONArray(this.source);
        
        for(int i=0; i<sourceList.length(); i++) {
            final String sourceName = sourceList.getString(i);
            
            // Names are sorted by substring with big tested first, so big_small.png lands in the
            // big slot; names with neither word become the original, and a later name for the same
            // slot replaces an earlier one.
            if (sourceName.contains("big")) {
                bigFile = new File(owner.mediaDir, sourceName);
                bigUrl = "file://" + bigFile.getAbsolutePath();
            } else if (sourceName.contains("small")) {
                smallFile = new File(owner.mediaDir, sourceName);
                smallUrl = "file://" + smallFile.getAbsolutePath();
            } else {
                originalFile = new File(owner.mediaDir, sourceName);
                originalUrl = "file://" + originalFile.getAbsolutePath();
            }
        }
    }

    public final String getSmallUrl() {
        return smallUrl;
    }
    
    public final String getOriginalUrl() {
        return originalUrl;
    }
    
    public final String getBigUrl() {
        return bigUrl;
    }
}
