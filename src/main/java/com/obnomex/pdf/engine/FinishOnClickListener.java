/*
 * Dialog button handler that finishes the activity of the given web view client, whichever button
 * or dialog it is called for.
 */
package com.obnomex.pdf.engine;

import android.content.DialogInterface;

final class FinishOnClickListener implements DialogInterface.OnClickListener {
	final Html5WebViewClient client;

	FinishOnClickListener(Html5WebViewClient client) {
		this.client = client;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		client.activity.finish();
	}
}
