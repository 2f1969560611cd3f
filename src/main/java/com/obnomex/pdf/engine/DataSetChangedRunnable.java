/*
 * Runnable that tells the activity's page adapter to refresh its views, and does nothing while no
 * adapter has been set.
 */
package com.obnomex.pdf.engine;

final class DataSetChangedRunnable implements Runnable {
	final PDFOverlayActivity activity;

	DataSetChangedRunnable(PDFOverlayActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		if (activity.pageAdapter != null) {
			activity.pageAdapter.notifyDataSetChanged();
		}
	}
}
