/*
 * Finishes the archive fragment's activity when a dialog button is clicked; the fragment attaches
 * it to the negative button of its connection-error dialog.
 */
package com.obnomex.pdftest;

import android.content.DialogInterface;

final class ArchivNegativeFinishListener implements DialogInterface.OnClickListener {
	final PdfTestArchivFragment fragment;

	ArchivNegativeFinishListener( PdfTestArchivFragment frag ) {
		fragment = frag;
	}

	@Override
	public final void onClick( DialogInterface dialog, int which ) {
		fragment.getActivity().finish();
	}
}
