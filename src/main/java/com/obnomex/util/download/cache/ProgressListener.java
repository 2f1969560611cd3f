package com.obnomex.util.download.cache;

/**
 * Called on the UI thread.
 */
public interface ProgressListener {

	void onProgress(DownloadScheduler scheduler, int current, int max);

	void onError(DownloadScheduler scheduler);
}
