/*
 * Runnable that shows a short "Page gen error" toast on the activity held by the given page
 * generation callback.
 */
package com.obnomex.pdf.engine;

import android.widget.Toast;

/**
 * Short error toast.
 */
final class PageGenErrorToast implements Runnable {
	final PageGenCallback callback;

	PageGenErrorToast(PageGenCallback pageGenCallback) {
		this.callback = pageGenCallback;
	}

	@Override
	public final void run() {
		Toast.makeText(callback.activity, "Page gen error", Toast.LENGTH_SHORT).show();
	}
}
