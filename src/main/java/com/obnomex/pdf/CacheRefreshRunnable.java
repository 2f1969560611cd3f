package com.obnomex.pdf;

/**
 * Shows the changed saved pages: the overlay's marker is updated.
 */
final class CacheRefreshRunnable implements Runnable {

	final PdfReaderActivity activity;

	CacheRefreshRunnable(final PdfReaderActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		if (activity.getOverlay() != null) {
			activity.getOverlay().refresh();
		}
	}
}
