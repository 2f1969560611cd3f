/*
 * Handles the Yes button: closes the dialog, opens the app's market page, then calls
 * AppRater.markRated so this version is not prompted again.
 */
package com.obnomex.uilib;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class RateYesListener implements DialogInterface.OnClickListener
{

	final RateDialogTask dialog;
	private final Activity activity;

	RateYesListener(RateDialogTask dialog, Activity activity) {
		this.dialog = dialog;
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();

		try {

			// markRated runs only if startActivity returns; if it throws, for instance with no app
			// to handle the market link, the error is swallowed and the version stays unrated, so
			// the next counted interaction can prompt again.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
			AppRater.markRated(activity);

		} catch (Throwable _t) {
		}

	}

}
