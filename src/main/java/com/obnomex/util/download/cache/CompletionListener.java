package com.obnomex.util.download.cache;

/**
 * Called on the UI thread once a download has been unpacked.
 */
public interface CompletionListener {

	void onComplete(DownloadScheduler scheduler);
}
