/*
 * Stand-in for the Smart AdServer SDK's com.smartadserver.android.library.ui.SASRotatingImageLoader
 * (the SDK is only on the vendor's repository): the view shown while an ad loads, here a plain
 * indeterminate progress spinner.
 */
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.widget.ProgressBar;

public class SASRotatingImageLoader extends ProgressBar {
	public SASRotatingImageLoader(Context context) {
		super(context);
		setIndeterminate(true);
	}
}
