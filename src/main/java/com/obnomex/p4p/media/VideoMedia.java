/*
 * Media item for a video whose playback goes to an external app through a chooser. For
 * youtube_video items the source string is used as the URI; otherwise the local file, resolved
 * against the media directory, is played.
 */
package com.obnomex.p4p.media;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class VideoMedia extends MediaItem {
	final MediaList owner;
	protected File file;
	private boolean fullscreen;
	
	protected VideoMedia(final MediaList owner, final JSONObject json, final int order, final int index) throws JSONException {
		this(owner, json, order, index, false);
	}
	
	protected VideoMedia(final MediaList owner, final JSONObject json, final int order, final int index, final boolean fullscreen) throws JSONException {
		super(owner, json, order, index);
		this.owner = owner;
		
		file = new File(owner.mediaDir, source);
		this.fullscreen = fullscreen;
	}
	
	public final boolean play(final Context context, final CharSequence label) {
		boolean success = false;
		
		try {
			Uri uri = null;
			// A local video needs an existing file, otherwise play returns false without starting
			// anything; any exception from starting the activity also yields false.
			if(mediaType.equalsIgnoreCase("youtube_video"))
				uri = Uri.parse(source);
			else if(file.exists())
				uri = Uri.parse("file://" + file.getAbsolutePath());
			else
				return false;
			
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, "video/*");
			context.startActivity(Intent.createChooser(intent, label));
			success = true;
		} catch(final Throwable e) {}
		
		return success;
	}
}
