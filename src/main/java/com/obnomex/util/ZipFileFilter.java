/*
 * Accepts names ending in .zip in any letter case, such as Backup.ZIP.
 */
package com.obnomex.util;

import java.io.File;
import java.io.FilenameFilter;

final class ZipFileFilter implements FilenameFilter {
	
	@Override
	public final boolean accept(File dir, String filename) {
	    return filename.toLowerCase().endsWith(".zip");
    }
}
