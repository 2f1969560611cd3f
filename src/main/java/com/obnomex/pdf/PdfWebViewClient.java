/*
 * Drives the HTML5 reader's WebView: toggles the activity's progress bar around page loads, shows
 * an error dialog when loading fails, and opens links outside the base URL in another app.
 */
package com.obnomex.pdf;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obnomex.resources.ResourceStrings;

final class PdfWebViewClient extends WebViewClient {

	final PdfHTML5Activity activity;

	PdfWebViewClient(final PdfHTML5Activity activity) {
		this.activity = activity;
	}

	@Override 
	public final void onPageFinished(final WebView view, 
			final String url) {

		activity.progressBar.setVisibility(View.INVISIBLE);
	}
	
	@Override 
	public final void onPageStarted(final WebView view, 
			final String url, final Bitmap icon) {
		
		activity.progressBar.setVisibility(View.VISIBLE);
	}

	@Override 
	public final void onReceivedError(final WebView view, 
			final int errorCode, final String description, 
			final String failingUrl) {

		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		String text;

		// A null description falls back to a default text, which is then wrapped in the page-load
		// error message.
		if(description != null)
			text = description;
		else
			text = activity.getString(ResourceStrings.defaultErrorDescription);

		text = activity.getString(ResourceStrings.pageLoadError, text);

		builder.setMessage(text);
		builder.setNeutralButton(
				activity.getString(ResourceStrings.errorDialogButton), new ErrorDialogClickListener(this));

		// Cancelling with back goes to ErrorDialogCancelListener rather than the neutral button
		// listener.
		builder.setOnCancelListener(new ErrorDialogCancelListener(this));

		final AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	@Override  
	public final boolean shouldOverrideUrlLoading(final WebView view, 
			final String url)  {

		final boolean result;
		
		// URLs under baseUrl return false so the WebView loads them itself; any other URL is
		// handed to an ACTION_VIEW intent and true stops the WebView from loading it.
		if(url.startsWith(activity.baseUrl)) {
			
			result = false;
		} else {
			
			final Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			try {
				activity.startActivity(i);
			} catch (final ActivityNotFoundException e) {
				// No installed app handles this link; it is not opened.
			}
			
			result = true;
		}
		
		return result;
	}
}
