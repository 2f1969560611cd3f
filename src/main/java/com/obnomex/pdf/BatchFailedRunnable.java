/*
 * Runs on the UI thread after a thumbnail export fails, refreshing the reader overlay when
 * present.
 */
package com.obnomex.pdf;

final class BatchFailedRunnable implements Runnable {
	
	final ThumbnailBatchCallback batch;

	BatchFailedRunnable(final ThumbnailBatchCallback batch) {
		this.batch = batch;
	}
	
	@Override 
	public final void run() {

		if(batch.activity.getOverlay() != null) 
			batch.activity.getOverlay().refresh();
	}
}
