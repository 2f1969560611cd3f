/*
 * Sends console messages from web pages to the Android log at info level, with source, line and
 * message text; the activity reference is only stored.
 */
package com.obnomex.pdf.engine;

import android.util.Log;
import android.webkit.WebChromeClient;

final class Html5ChromeClient extends WebChromeClient {

	final Html5Activity activity;	
	
	Html5ChromeClient(final Html5Activity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onConsoleMessage(String message, int lineNumber, String sourceID) {
		Log.i("Html5Activity", sourceID + "/line:" + lineNumber + "/msg: " + message);
	}

}
