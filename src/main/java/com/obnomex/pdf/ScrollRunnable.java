package com.obnomex.pdf;

/**
 * Scrolls the current page forward, or back for a negative step.
 */
final class ScrollRunnable implements Runnable {

	final PdfReaderActivity activity;
	final int step;

	ScrollRunnable(final PdfReaderActivity activity, final int step) {
		this.activity = activity;
		this.step = step;
	}

	@Override
	public final void run() {
		if (step < 0) {
			activity.scrollBack();
		} else {
			activity.scrollForward();
		}
	}
}
