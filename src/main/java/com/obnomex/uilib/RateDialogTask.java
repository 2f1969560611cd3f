/*
 * Builds and shows the rating prompt; AppRater.onUserInteraction posts it with runOnUiThread. The
 * title is the resource string formatted with the app name, the Later button exists only while
 * promptIntervalMs is positive, and because the dialog is not cancelable the back key and outside
 * touches do not close it, so one of the buttons must be chosen.
 */
package com.obnomex.uilib;

import android.app.Activity;
import android.app.AlertDialog;

import com.obnomex.resources.ResourceStrings;

/**
 * A convenience class to show the dialog
 */
final class RateDialogTask implements Runnable

{

	private final Activity activity;

	RateDialogTask(final Activity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		String title = activity.getString(ResourceStrings.rate_dialog_title);

		String appName = activity.getString(ResourceStrings.app_name);

		// An empty title resource leaves the dialog without a title instead of formatting it.
		if (title.length() > 0) {
			builder.setTitle(String.format(title, appName));
		}

		builder.setMessage(ResourceStrings.rate_dialog_message);

		builder.setPositiveButton(ResourceStrings.rate_dialog_yes, new RateYesListener(this, activity));

		if (AppRater.promptIntervalMs > 0)
			builder.setNeutralButton(ResourceStrings.rate_dialog_later, new RateLaterListener(this, activity));

		builder.setNegativeButton(ResourceStrings.rate_dialog_no, new RateNoListener(this, activity));

		builder.setCancelable(false);

		builder.create().show();

	}

}
