package com.obnomex.util.download.cache;

import java.io.File;
import java.io.FileFilter;

/**
 * Lists an entry's unpacked files, without its "_zdlinfo_" and "_pack_" bookkeeping files.
 */
final class EntryFilter implements FileFilter {

	private final CacheEntry entry;

	EntryFilter(CacheEntry entry) {
		this.entry = entry;
	}

	@Override
	public boolean accept(File file) {
		return !file.getName().equals("_zdlinfo_") && !file.equals(entry.getPackFile());
	}
}
