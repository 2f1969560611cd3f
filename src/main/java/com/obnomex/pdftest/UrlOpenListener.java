/*
 * Handles the update dialog's button. A non-empty url is opened with a view intent and the
 * activity closes; a null or empty url instead hides progress and shows the update-check results.
 */
package com.obnomex.pdftest;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class UrlOpenListener implements DialogInterface.OnClickListener {

	private final String url;
	final PdfTestActivity activity;

	UrlOpenListener( PdfTestActivity a, String u ) {
		activity = a;
		url = u;
	}

	@Override
	public final void onClick( DialogInterface dialog, int id ) {

		if ( url != null && url.length() > 0 ) {
			Intent intent = new Intent( Intent.ACTION_VIEW );
			// NEW_TASK starts the viewer in its own task, apart from this activity.
			intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
			intent.setData( Uri.parse( url ) );
			try {
				activity.startActivity( intent );
			} catch ( final ActivityNotFoundException e ) {
				// No installed app handles this URL; it is not opened.
			}
			// Closes even when no installed app could open the URL.
			activity.closeActivity();
		} else if ( url == null || url.length() == 0 ) {
			activity.hideProgress();
			activity.showUpdateCheckResults();
		}
	}
}
