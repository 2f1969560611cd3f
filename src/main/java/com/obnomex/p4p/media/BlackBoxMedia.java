/*
 * Media item of type black_box with no behavior beyond MediaItem, besides keeping its owning list.
 */
package com.obnomex.p4p.media;

import org.json.JSONException;
import org.json.JSONObject;

public final class BlackBoxMedia extends MediaItem {
    
    final MediaList owner;
    
    protected BlackBoxMedia(final MediaList owner, final JSONObject json, final int index, final int page) throws JSONException {
        super(owner, json, index, page);
        this.owner = owner;
    }
}
