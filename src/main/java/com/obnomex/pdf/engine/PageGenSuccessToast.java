package com.obnomex.pdf.engine;

import android.widget.Toast;

/**
 * Short success toast. Duration 0 is Toast.LENGTH_SHORT.
 */
final class PageGenSuccessToast implements Runnable {
	final PageGenCallback callback;

	PageGenSuccessToast(PageGenCallback pageGenCallback) {
		this.callback = pageGenCallback;
	}

	@Override
	public final void run() {
		Toast.makeText(callback.activity, "Page gen success", 0)
				.show();
	}
}
