/*
 * Handles the Later button: it closes the dialog and moves AppRater's next allowed prompt time
 * forward by promptIntervalMs, storing it in the "rpspstore" preferences so AppRater.init restores
 * it. With the ten-day interval init sets, the time becomes now plus 864,000,000 ms.
 */
package com.obnomex.uilib;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;

final class RateLaterListener implements DialogInterface.OnClickListener
{

	final RateDialogTask dialog;
	private final Activity activity;

	RateLaterListener(RateDialogTask dialog, Activity activity) {
		this.dialog = dialog;
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The dialog parameter shadows the field, so this dismisses the clicked DialogInterface.
		dialog.dismiss();
		AppRater.timeToAllowMs = System.currentTimeMillis() + AppRater.promptIntervalMs;
		SharedPreferences.Editor editor = activity.getSharedPreferences(
				"rpspstore", 0).edit();
		editor.putLong("timeToAllowMs", AppRater.timeToAllowMs);
		editor.commit();
	}

}
