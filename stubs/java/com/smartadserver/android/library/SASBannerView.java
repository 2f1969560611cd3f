/*
 * Stand-in for the Smart AdServer SDK's com.smartadserver.android.library.SASBannerView (the SDK is
 * only on the vendor's repository): a banner that shows SASAdView's plain placeholder.
 */
package com.smartadserver.android.library;

import android.content.Context;
import android.util.AttributeSet;

import com.smartadserver.android.library.ui.SASAdView;

public class SASBannerView extends SASAdView {
	public SASBannerView(Context context) {
		super(context);
	}

	public SASBannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
