/*
 * Runs on the UI thread after every pending thumbnail export is saved, refreshing the reader
 * overlay if one exists.
 */
package com.obnomex.pdf;

final class BatchCompleteRunnable implements Runnable {
	
	final ThumbnailBatchCallback batch;

	BatchCompleteRunnable(final ThumbnailBatchCallback batch) {
		this.batch = batch;
	}
	
	@Override         
	public final void run() {

		if(batch.activity.getOverlay() != null) 
			batch.activity.getOverlay().refresh();
	}
}
