/*
 * Holds a publication's media JSON, keyed by 1-based page number, and turns each page's entries
 * into typed MediaItem objects. parse wraps the JSON and media directory, getMediaItems parses a
 * page on first request and caches the result, and parseMedia maps each media_type to its class.
 * Items receive this list as owner so they can resolve files against mediaDir.
 */
package com.obnomex.p4p.media;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MediaList {
    
    /**
     * Sorts items by width times height, smallest first.
     */
    public static Comparator<MediaItem> COMPARATOR = new MediaComparator();
    
    /**
     * Parsed item lists per 0-based page index; only non-empty, successful parses are stored.
     */
    protected HashMap<Integer, List<MediaItem>> cache;
    
    protected JSONObject json;
    protected File mediaDir;
    
    MediaList() {
        this.cache = new HashMap<Integer, List<MediaItem>>();
    }
    
    /**
     * Returns null when the text is not a JSON object; the directory is stored without any check.
     */
    public static MediaList parse(final String jsonString, final File baseDir) {
        MediaList list;
        
        try {
            list = new MediaList();
            list.json = new JSONObject(jsonString);
            list.mediaDir = baseDir;
        } catch (final JSONException je) {
            list = null;
        }
        return list;
    }
    
    public final File getMediaDir() {
        return mediaDir;
    }
    
    /**
     * index is the page index handed to each item, while i is the item's position in the array;
     * both go to the constructors.
     */
    public final List<MediaItem> parseMedia(final JSONArray mediaArray, final int index) {
        List<MediaItem> list;
        
        try {
            list = new ArrayList<MediaItem>(5);
            
            for(int i=0; i<mediaArray.length(); i++) {
                final JSONObject current = mediaArray.getJSONObject(i);
                // Unknown or missing media types are skipped without error.
                final String type = current.optString("media_type", "");
            
                if (type.equals("article_html")) {
                    list.add(new ArticleHtmlMedia(this, current, i, index));
                } else if (type.equals("video_embedded") || (type.equals("video")) || (type.equals("youtube_video"))) {
                    list.add(new VideoMedia(this, current, i, index));
                } else if (type.equals("video_embedded_auto") || type.equals("video_auto")) {
                    // Auto variants use the same class with the extra true argument.
                    list.add(new VideoMedia(this, current, i, index, true));
                } else if (type.equals("html5")){                           
                    list.add(new Html5Media(this, current, i, index));                    
                } else if (type.equals("url") || type.equals("marketing_url")) {
                    list.add(new LinkMedia(this, current, i, index));
                } else if (type.equals("pdf_page")) {
                    list.add(new GoToPageMedia(this, current, i, index));
                } else if (type.equals("article_json")) {
                    list.add(new ArticleJsonMedia(this, current, i, index));
                } else if(type.equals("black_box")){
                    list.add(new BlackBoxMedia(this, current, i, index));
                } else if(type.equals("photo")){
                    list.add(new FileMedia(this, current, i, index));
                } else if(type.equals("gallery")){
                    list.add(new GalleryMedia(this, current, i, index));
                } else if(type.equals("gallery_embedded")){
                    list.add(new EmbeddedGalleryMedia(this, current, i, index));
                }
            }
        } catch (final Throwable th) {
            list = null;
        }
        return list;
    }
    
    public final JSONArray getMediaArray(final int pageIndex) {
        JSONArray array;
        
        try {
            // Page keys are 1-based strings: pageIndex 0 reads key "1"; a missing key yields an
            // empty array.
            array = json.getJSONArray(Integer.toString(pageIndex+1));
        } catch (final JSONException je) {
            array = new JSONArray();
        }
        return array;
    }
    
    public final List<MediaItem> getMediaItems(final int pageIndex) {
        List<MediaItem> list = cache.get(pageIndex);
        
        if (list == null) {
            try {
                final JSONArray array = json.getJSONArray(Integer.toString(pageIndex+1));
                
                // Empty pages, missing keys and failed parses return null and are not cached, so
                // they are examined again on every call.
                if (array.length() == 0) {
                    list = null;
                } else {
                    list = parseMedia(array, pageIndex);
                    
                    if (list != null) {
                        cache.put(pageIndex, list);
                    }
                }
            } catch (final JSONException je) {
                list = null;
            }
        }
        return list;
    }
}
