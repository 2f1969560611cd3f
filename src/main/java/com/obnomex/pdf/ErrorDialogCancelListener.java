package com.obnomex.pdf;

import android.content.DialogInterface;

/**
 * Cancel of the page load error dialog: the HTML5 screen closes.
 */
final class ErrorDialogCancelListener implements DialogInterface.OnCancelListener {

	final PdfWebViewClient client;

	ErrorDialogCancelListener(final PdfWebViewClient client) {
		this.client = client;
	}

	@Override
	public final void onCancel(final DialogInterface dialog) {
		client.activity.finish();
	}
}
