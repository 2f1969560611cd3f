package com.obnomex.pdftest;

import android.content.DialogInterface;

/**
 * Listener to catch a cancellation of the progress dialog.
 */
final class PdfTestCancelListener implements DialogInterface.OnCancelListener {

	final PdfTestActivity activity;

	PdfTestCancelListener( PdfTestActivity a ) {

		activity = a;
	}

	/**
	 * Cancelling the progress dialog closes the whole activity without an animation.
	 */
	@Override
	public final void onCancel( DialogInterface dialog ) {

		activity.closeActivity();
	}
}
