/*
 * When the dialog's positive button is clicked, opens the issue the archive fragment holds in
 * selectedItem at page 0, using the zoom flags the fragment holds at that moment.
 */
package com.obnomex.pdftest;

import android.content.DialogInterface;

/**
 * A click listener that opens the selected issue
 */
final class ArchivOpenListener implements DialogInterface.OnClickListener {

	/**
	 * Read at click time, so the item and flags set by the long-press dialog are the ones used.
	 */
	final PdfTestArchivFragment fragment;

	ArchivOpenListener( PdfTestArchivFragment pdfTestArchivFragment ) {
		fragment = pdfTestArchivFragment;
	}

	@Override
	public final void onClick( DialogInterface dialog, int which ) {

		( (PdfTestActivity) fragment.getActivity() ).openDocument( fragment.selectedItem,
				0, false, fragment.portraitZoomChecked, fragment.landscapeZoomChecked );
	}
}
