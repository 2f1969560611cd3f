package com.obnomex.util.image;

/**
 * Called on the UI thread once a requested image has been loaded. The return value tells whether
 * the listener used the image.
 */
public interface ImageCallback {

	boolean onImageLoaded(ImageRequest request);
}
