package com.obnomex.util.gui;

import android.app.Activity;

/**
 * A step that runs on the UI thread of the activity it is attached to: post it with View.post or
 * Activity.runOnUiThread.
 */
public abstract class UiTask implements Runnable {

	protected Activity activity;

	public final void attach(Activity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		perform();
	}

	protected abstract void perform();
}
