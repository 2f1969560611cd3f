/*
 * Runnable that shows a short "Page gen started" toast on the activity held by the given page
 * generation callback.
 */
package com.obnomex.pdf.engine;

import android.widget.Toast;

/**
 * Short start toast.
 */
final class PageGenStartedToast implements Runnable {
	final PageGenCallback callback;

	PageGenStartedToast(PageGenCallback pageGenCallback) {
		this.callback = pageGenCallback;
	}

	@Override
	public final void run() {
		Toast.makeText(callback.activity, "Page gen started", Toast.LENGTH_SHORT)
				.show();
	}
}
