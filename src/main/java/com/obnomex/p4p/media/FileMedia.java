/*
 * Media item backed by a local file, resolving its source name against the owning list's media
 * directory once, at construction.
 */
package com.obnomex.p4p.media;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class FileMedia extends MediaItem {
	final MediaList owner;
	protected File file;
	
	protected FileMedia(final MediaList owner, final JSONObject json, final int order, final int index) throws JSONException {
		super(owner, json, order, index);
		this.owner = owner;
		
		file = new File(owner.mediaDir, source);
	}
	
	public final File getFile() {
		return file;
	}
}
