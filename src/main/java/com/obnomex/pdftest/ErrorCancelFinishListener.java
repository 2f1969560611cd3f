/*
 * Finishes the archive fragment's activity when a dialog is cancelled; the fragment sets it on its
 * connection-error dialog, so backing out also leaves the screen.
 */
package com.obnomex.pdftest;

import android.content.DialogInterface;

final class ErrorCancelFinishListener implements DialogInterface.OnCancelListener {

	final PdfTestArchivFragment fragment;

	ErrorCancelFinishListener( PdfTestArchivFragment pdfTestArchivFragment ) {
		fragment = pdfTestArchivFragment;
	}

	@Override
	public final void onCancel( DialogInterface dialog ) {
		fragment.getActivity().finish();
	}
}
