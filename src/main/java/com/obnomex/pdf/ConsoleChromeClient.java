/*
 * Forwards WebView JavaScript console messages to logcat under the activity's tag, formatted as
 * source, then line number, then message text.
 */
package com.obnomex.pdf;

import android.util.Log;
import android.webkit.WebChromeClient;

final class ConsoleChromeClient extends WebChromeClient {

	final PdfHTML5Activity activity;

	ConsoleChromeClient(final PdfHTML5Activity activity) {
		this.activity = activity;
	}

	@Override 
	public final void onConsoleMessage(final String message, 
			final int lineNumber, final String sourceID) { 

		Log.i(PdfHTML5Activity.TAG, sourceID + "/line:" + lineNumber + "/msg: " + message);
	}
}
