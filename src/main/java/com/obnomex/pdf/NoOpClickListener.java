/*
 * Cancel button of the exit confirmation dialog; a click does nothing, so the dialog just
 * dismisses.
 */
package com.obnomex.pdf;

import android.content.DialogInterface;

final class NoOpClickListener implements DialogInterface.OnClickListener {

	final PdfBaseActivity activity;

	NoOpClickListener(final PdfBaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, 
			final int which) {

		PdfBaseActivity.noOp();
	}
}
