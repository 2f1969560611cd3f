/*
 * Accepts names ending in .json in any letter case, such as DATA.JSON.
 */
package com.obnomex.util;

import java.io.File;
import java.io.FilenameFilter;

final class JsonFileFilter implements FilenameFilter {

	@Override
	public final boolean accept(File dir, String filename) {
		return filename.toLowerCase().endsWith(".json");
	}
}
