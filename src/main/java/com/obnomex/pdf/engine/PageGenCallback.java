/*
 * Receives page generation progress from the document page generation service and reports each
 * stage twice: with a log line and with a short toast. Every callback posts its toast runnable
 * through runOnUiThread, so the toast is shown on the activity's UI thread whichever thread
 * delivers the callback.
 */
package com.obnomex.pdf.engine;

import android.content.Context;
import android.util.Log;

import com.obnomex.doc.engine.DocPageGenService;

final class PageGenCallback extends DocPageGenService.DocPageGenInterface {
	final PDFOverlayActivity activity;

	PageGenCallback(PDFOverlayActivity activity, Context context) {
		super(context);
		this.activity = activity;
	}

	@Override
	protected final void onStarted() {
		Log.e("PageGen", "onPageGenStarted");
		activity.runOnUiThread(new PageGenStartedToast(this));
	}

	@Override
	protected final void onSuccess() {
		Log.e("PageGen", "onPageGenSuccess");
		activity.runOnUiThread(new PageGenSuccessToast(this));
	}

	@Override
	protected final void onFailure() {

		Log.e("PageGen", "onPageGenError");
		activity.runOnUiThread(new PageGenErrorToast(this));
	}
}
