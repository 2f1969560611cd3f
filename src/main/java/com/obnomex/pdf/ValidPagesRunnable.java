package com.obnomex.pdf;

import android.view.View;

import com.obnomex.resources.ViewIds;

/**
 * Shows newly arrived page-per-download pages: the "n / max" bar is updated and the shown pages
 * are redrawn, so pages that were missing are rendered now.
 */
final class ValidPagesRunnable implements Runnable {

	final PdfReaderActivity activity;
	final boolean[] validPages;

	ValidPagesRunnable(final PdfReaderActivity activity, final boolean[] validPages) {
		this.activity = activity;
		this.validPages = validPages;
	}

	@Override
	public final void run() {
		int valid = 0;
		for (int i = 0; i < validPages.length; i++) {
			if (validPages[i]) {
				valid++;
			}
		}
		if (activity.overlayProgress != null) {
			activity.overlayProgress.update(validPages.length, valid);
		}
		if (activity.viewPager != null) {
			for (int i = 0; i < activity.viewPager.getChildCount(); i++) {
				final View v = activity.viewPager.getChildAt(i).findViewById(ViewIds.pdfView);
				if (v != null) {
					v.invalidate();
				}
			}
		}
	}
}
