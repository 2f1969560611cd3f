/*
 * Gallery media item that maps its image names to files in the owning list's media directory.
 */
package com.obnomex.p4p.media;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class GalleryMedia extends MediaItem {
    
    final MediaList owner;
    
    protected File files[];
    
    public GalleryMedia(final MediaList owner, final JSONObject json, final int index, final int page) throws JSONException {
        super(owner, json, index, page);
        this.owner = owner;
        
        // The sources array wins over the single source; with neither, files stays null and
        // getFiles returns null.
        if (this.sources != null) {
            files = new File[this.sources.length];
            
            for(int i=0; i<sources.length; i++) {
                this.files[i] = new File(owner.mediaDir, sources[i]);
            }
        } else {
            if (this.source != null) {
                files = new File[1];
                files[0] = new File(owner.mediaDir, this.source);
            }
        }
    }
    
    public final File[] getFiles() {
        return this.files;
    }
}
