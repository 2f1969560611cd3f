package com.obnomex.pdf;

/**
 * Updates the overlay's page marker once the last page has been reached.
 */
final class PageLoadedRunnable implements Runnable {

	final PdfReaderActivity activity;

	PageLoadedRunnable(final PdfReaderActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		if (activity.getOverlay() != null) {
			activity.getOverlay().refresh();
		}
	}
}
