package com.obnomex.pdftest;

import android.content.DialogInterface;

/**
 * Multi choice listener when changing the zoom level of pdfs.
 * <p/>
 * Outer ArchivFragment holds members portraitZoomChecked and landscapeZoomChecked
 */
final class ZoomChoiceListener implements DialogInterface.OnMultiChoiceClickListener {

	final PdfTestArchivFragment fragment;

	ZoomChoiceListener( PdfTestArchivFragment frag ) {
		fragment = frag;
	}

	@Override
	public final void onClick( DialogInterface dialog, int which, boolean isChecked ) {

		// which indexes the dialog's labels: 0 sets portrait and 1 sets landscape. Any other index
		// is ignored.
		switch ( which ) {
			case 0:
				fragment.portraitZoomChecked = isChecked;
				break;
			case 1:
				fragment.landscapeZoomChecked = isChecked;
				break;
			default:
				break;
		}
	}
}
