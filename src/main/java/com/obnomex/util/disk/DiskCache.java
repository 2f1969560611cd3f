package com.obnomex.util.disk;

import android.content.Context;

import java.io.File;

/**
 * The folder where downloaded files such as images are cached.
 */
public final class DiskCache {

	private static File dir;

	private DiskCache() {
	}

	/**
	 * A null dir (no external storage) falls back to the app's internal cache folder.
	 */
	public static synchronized void init(Context context, File cacheDir) {
		dir = cacheDir != null ? cacheDir : context.getCacheDir();
		dir.mkdirs();
	}

	/**
	 * The sub folder of the cache with this name, created on demand; null before init.
	 */
	public static synchronized File getDir(String name) {
		if (dir == null) {
			return null;
		}
		File sub = new File(dir, name);
		sub.mkdirs();
		return sub;
	}
}
