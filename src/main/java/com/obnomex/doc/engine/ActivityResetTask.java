/*
 * Scrolls the activity's renderer to its requested page, then sets the pending page back to -1.
 */
package com.obnomex.doc.engine;

final class ActivityResetTask implements Runnable {
	final DocViewActivity activity;

	ActivityResetTask(DocViewActivity a) {
		this.activity = a;
	}

	@Override public final void run() {
		activity.renderer.scrollToPage(activity.requestedPage);
		activity.setPendingPage(-1);
	}
	
}
