/*
 * Finishes the archive fragment's activity when a dialog is cancelled; the fragment sets it on its
 * access-denied dialog, so dismissing that dialog also leaves the screen.
 */
package com.obnomex.pdftest;

import android.content.DialogInterface;

final class ForbiddenCancelFinishListener implements DialogInterface.OnCancelListener {

	final PdfTestArchivFragment fragment;

	ForbiddenCancelFinishListener( PdfTestArchivFragment pdfTestArchivFragment ) {
		fragment = pdfTestArchivFragment;
	}

	@Override
	public final void onCancel( DialogInterface dialog ) {
		fragment.getActivity().finish();
	}
}
