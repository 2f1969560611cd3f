/*
 * Media item that opens its source string as a link through an ACTION_VIEW intent.
 */
package com.obnomex.p4p.media;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public final class LinkMedia extends MediaItem {
	final MediaList owner;
	
	protected LinkMedia(final MediaList owner, final JSONObject json, final int order, final int index) throws JSONException {
		super(owner, json, order, index);
		this.owner = owner;
	}
	
	public final boolean openLink(final Context context) {
		boolean success = false;
		
		try {
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(source));
			context.startActivity(intent);
			success = true;
		} catch(final Throwable e) {
			try {
				// fallback URL
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://" + source));
				context.startActivity(intent);
				success = true;
			} catch(final Throwable e2) {}
		}
		
		return success;
	}
}
