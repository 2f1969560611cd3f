/*
 * Runnable that shows a short "Page gen success" toast on the activity held by the given page
 * generation callback.
 */
package com.obnomex.pdf.engine;

import android.widget.Toast;

/**
 * Short success toast.
 */
final class PageGenSuccessToast implements Runnable {
	final PageGenCallback callback;

	PageGenSuccessToast(PageGenCallback pageGenCallback) {
		this.callback = pageGenCallback;
	}

	@Override
	public final void run() {
		Toast.makeText(callback.activity, "Page gen success", Toast.LENGTH_SHORT)
				.show();
	}
}
