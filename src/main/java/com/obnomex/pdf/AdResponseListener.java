/*
 * Handles interstitial ad load results for one page fragment: success is only logged, while
 * failure schedules ShowAdRunnable on the reader's UI thread to drop that fragment's page.
 */
package com.obnomex.pdf;

import android.util.Log;

import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.ui.SASAdView;

final class AdResponseListener implements SASAdView.AdResponseHandler {
	
	final SASPageFragment fragment;

	AdResponseListener(final SASPageFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void adLoadingCompleted(final SASAdElement sasAdElement) {
		
		Log.i("Adserver", "Interstitial loading completed");
	}

	@Override
	public final void adLoadingFailed(final Exception e) {
		
		Log.i("Adserver", "Interstitial loading failed: " + e.getMessage());

		// Skipped when no reader instance exists.
		if(PdfReaderActivity.getInstance() != null) 
			PdfReaderActivity.getInstance().runOnUiThread(new ShowAdRunnable(this));
	}
}
