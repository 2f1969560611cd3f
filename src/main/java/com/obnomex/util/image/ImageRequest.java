package com.obnomex.util.image;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * One image of the loader; its bitmap is null until it has been loaded.
 */
public final class ImageRequest {

	final String url;
	final String version;
	volatile Bitmap bitmap;
	volatile long loadedAt;
	boolean loading;
	final List<ImageCallback> callbacks = new ArrayList<ImageCallback>();

	ImageRequest(String url, String version) {
		this.url = url;
		this.version = version;
	}

	public final Bitmap getBitmap() {
		return bitmap;
	}
}
