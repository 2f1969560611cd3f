package com.obnomex.pdf;

/**
 * Redraws the page grid of the index screen on the UI thread.
 */
final class PdfIndexRefresh implements Runnable {

	final PdfIndexActivity activity;

	PdfIndexRefresh(final PdfIndexActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.adapter.notifyDataSetChanged();
	}
}
