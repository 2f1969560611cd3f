/*
 * Media item that jumps to a page, reading an optional one-based page number from goToPage and
 * keeping it zero-based.
 */
package com.obnomex.p4p.media;

import org.json.JSONException;
import org.json.JSONObject;

public final class GoToPageMedia extends MediaItem {
	final MediaList owner;
	private int targetPage = 0;
	
	protected GoToPageMedia(final MediaList owner, final JSONObject json, final int order, final int index) throws JSONException {
		super(owner, json, order, index);
		this.owner = owner;
		
		if(json.has("goToPage"))
			targetPage = json.getInt("goToPage");
		// Converts to zero-based, so goToPage 3 gives 2; an absent, 0 or negative value is left
		// unchanged.
		if(targetPage > 0)
			targetPage -= 1;
	}
	
	public final int getTargetPage() {
		return targetPage;
	}
}
