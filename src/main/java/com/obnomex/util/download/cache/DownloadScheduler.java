package com.obnomex.util.download.cache;

/**
 * The download of one cache entry, as CacheEntry.getTask hands it out.
 */
public interface DownloadScheduler {

	void addCompletionListener(CompletionListener listener);

	/**
	 * Listeners are held weakly; each gets progress on a 0..1000 scale and errors.
	 */
	void addListener(ProgressListener listener);

	void setListener(ProgressListener listener);

	/**
	 * Runs on the download thread after the pack is unpacked and before completion is reported.
	 */
	void addPostProcessor(Runnable processor);

	boolean start();

	void abort();

	int getProgress();

	CacheEntry getEntry();
}
