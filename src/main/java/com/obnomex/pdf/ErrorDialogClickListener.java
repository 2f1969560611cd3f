package com.obnomex.pdf;

import android.content.DialogInterface;

/**
 * Button of the page load error dialog: the HTML5 screen closes.
 */
final class ErrorDialogClickListener implements DialogInterface.OnClickListener {

	final PdfWebViewClient client;

	ErrorDialogClickListener(final PdfWebViewClient client) {
		this.client = client;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		client.activity.finish();
	}
}
