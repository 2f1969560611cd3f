package com.obnomex.pdf;

import java.io.File;

/**
 * Told when a tile was written to its file; null means the save failed.
 */
public interface TileSaveCallback {

	void onFileSaved(final File file);
}
