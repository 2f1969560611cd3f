package com.obnomex.util;

import java.util.Locale;

public final class TextFormat {

	private TextFormat() {
	}

	/**
	 * Whole percent, for example 450 of 1000 gives "45%".
	 */
	public static String formatProgress(int progress, int max) {
		int percent = max <= 0 ? 0 : (int) (100L * progress / max);
		return percent + "%";
	}

	/**
	 * For example 2621440 gives "2.5 MB", 2048 gives "2 KB", 100 gives "100 B".
	 */
	public static String formatFileSize(int bytes) {
		if (bytes < 1024) {
			return bytes + " B";
		}
		if (bytes < 1024 * 1024) {
			return (bytes / 1024) + " KB";
		}
		return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
	}
}
