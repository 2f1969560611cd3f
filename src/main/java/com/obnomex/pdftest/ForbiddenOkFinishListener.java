/*
 * Finishes the archive fragment's activity when a dialog button is clicked; the fragment attaches
 * it to the OK button of its access-denied dialog.
 */
package com.obnomex.pdftest;

import android.content.DialogInterface;

final class ForbiddenOkFinishListener implements DialogInterface.OnClickListener {

	final PdfTestArchivFragment fragment;

	ForbiddenOkFinishListener( PdfTestArchivFragment pdfTestArchivFragment ) {
		fragment = pdfTestArchivFragment;
	}

	@Override
	public final void onClick( DialogInterface dialog, int which ) {
		fragment.getActivity().finish();
	}
}
