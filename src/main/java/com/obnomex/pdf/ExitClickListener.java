/*
 * Positive button of the exit confirmation dialog; a click calls onExitConfirmed, which closes the
 * screen through closeScreen.
 */
package com.obnomex.pdf;

import android.content.DialogInterface;

final class ExitClickListener implements DialogInterface.OnClickListener {

	final PdfBaseActivity activity;

	ExitClickListener(final PdfBaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, 
			final int which) {

		activity.onExitConfirmed();
	}
}
