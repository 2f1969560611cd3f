package com.obnomex.pdf.engine;

import android.view.View;
import android.widget.AdapterView;

/**
 * The list position is handed back to the viewer as the chosen page index.
 */
final class OverlayItemClickListener implements AdapterView.OnItemClickListener {
	final PDFOverlayActivity activity;

	OverlayItemClickListener(final PDFOverlayActivity pdfOverlayActivity) {
		this.activity = pdfOverlayActivity;
	}

	@Override
	public final void onItemClick(final AdapterView<?> arg0, final View view,final int position, final long id) {
		PDFOverlayActivity.finishWithPage(activity, position);
	}
}
