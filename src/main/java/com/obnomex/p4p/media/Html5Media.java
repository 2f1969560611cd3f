/*
 * Media item pointing to an index.html inside a folder derived from its source name.
 */
package com.obnomex.p4p.media;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class Html5Media extends MediaItem {
    
    final MediaList owner;
    protected File indexFile;
    
    protected Html5Media(final MediaList owner, final JSONObject json, final int index, final int page) throws JSONException {
        super(owner, json, index, page);
        this.owner = owner;
        
        // Dots become underscores: a source of promo.zip resolves to promo_zip/index.html under
        // the media directory.
        final File parentFolder = new File(owner.mediaDir, this.source.replace('.', '_'));
        
        indexFile = new File(parentFolder, "index.html");
    }
    
    public final File getIndexFile() {
        return this.indexFile;
    }
}
