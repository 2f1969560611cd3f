/*
 * Handles the No button: closes the dialog and calls AppRater.markRated, which records the current
 * version code as handled so this version is not prompted again.
 */
package com.obnomex.uilib;

import android.app.Activity;
import android.content.DialogInterface;

final class RateNoListener implements DialogInterface.OnClickListener
{

	final RateDialogTask dialog;
	private final Activity activity;

	RateNoListener(RateDialogTask dialog, Activity activity) {
		this.dialog = dialog;
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		AppRater.markRated(activity);
	}

}
