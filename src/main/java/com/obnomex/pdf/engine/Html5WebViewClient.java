/*
 * Drives a WebView for an Html5Activity. Page start and finish show and hide the activity's
 * progress bar. A load error shows a dialog that cannot be dismissed except by its close button,
 * which finishes the activity. Navigation stays inside the WebView only for URLs under the
 * activity's base URL; every other URL is handed to the system as a view intent.
 */
package com.obnomex.pdf.engine;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import pl.selratec.fakt.Strings;

final class Html5WebViewClient extends WebViewClient {
	final Html5Activity activity;

	Html5WebViewClient(final Html5Activity h5Activity) {
		super();
		this.activity = h5Activity;

	}

	// The progress bar is shown while a page loads
	@Override
	public final void onPageFinished(final WebView view, final String url) {
		// Invisible rather than gone, so the bar keeps its layout space between loads.
		activity.progressBar.setVisibility(View.INVISIBLE);
	}

	@Override
	public final void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
		activity.progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public final void onReceivedError(final WebView view, final int errorCode,final String description, final String failingUrl) {
		final AlertDialog.Builder dialog = new AlertDialog.Builder(activity);

		// A null description falls back to the localized unknown-error text, so the message format
		// always gets an argument.
		String text = description == null ? activity.getString(Strings.errorUnknown) : description;
		// Not cancelable, so the back key cannot dismiss the dialog; the only way out is the close
		// button, which ends the activity.
		dialog.setMessage(activity.getString(Strings.errorLoading, text)).setCancelable(false)
				.setNeutralButton(activity.getString(Strings.buttonClose),new FinishOnClickListener(this));

		dialog.create().show();
	}

	@Override
	public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
		// A plain prefix match: any URL whose text begins with baseUrl stays in the WebView, and
		// returning false lets the WebView load it itself.
		if (url.startsWith(activity.baseUrl)) {
			return false;
		} else {
			final Intent webIntent = new Intent(Intent.ACTION_VIEW);
			webIntent.setData(Uri.parse(url));
			try {
				activity.startActivity(webIntent);
			} catch (final ActivityNotFoundException e) {
				// No installed app handles this URL, so it is left unopened.
			}
			// True tells the WebView not to load the URL, even when no external app could open it.
			return true;
		}
	}

}
