package com.obnomex.pdf;

import com.obnomex.util.FileUtils;

import java.io.File;

/**
 * Download post-processor of an issue zip split into parts: part 1 is the downloaded zip, parts
 * 2, 3, ... are fetched from the parts pattern (the part number in its %s slot) and unpacked into
 * the same folder, up to the first part the server does not have.
 */
public final class ZipPartsJoiner implements Runnable {

	final File dir;
	final String partsPattern;
	final boolean overwrite;

	public ZipPartsJoiner(final File dir, final String partsPattern, final boolean overwrite) {
		this.dir = dir;
		this.partsPattern = partsPattern;
		this.overwrite = overwrite;
	}

	@Override
	public final void run() {
		for (int part = 2; ; part++) {
			final File zip = new File(dir, "part." + part + ".zip");
			try {
				if (!FileUtils.downloadZip(String.format(partsPattern, Integer.toString(part)), zip, false)
						|| !FileUtils.unzip(zip, dir, overwrite)) {
					break;
				}
			} finally {
				zip.delete();
			}
		}
	}
}
