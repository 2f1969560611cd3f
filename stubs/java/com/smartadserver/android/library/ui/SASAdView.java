/*
 * Stand-in for the Smart AdServer SDK's com.smartadserver.android.library.ui.SASAdView (the SDK is
 * only on the vendor's repository). Ads are not served: a load shows a plain grey placeholder
 * naming the site, page and format ids it was asked for, and reports the load to the handler.
 */
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.smartadserver.android.library.model.SASAdElement;

public class SASAdView extends FrameLayout {
	public interface AdResponseHandler {
		void adLoadingCompleted(SASAdElement adElement);

		void adLoadingFailed(Exception e);
	}

	private View loaderView;

	public SASAdView(Context context) {
		super(context);
	}

	public SASAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setLoaderView(View loaderView) {
		this.loaderView = loaderView;
	}

	public void loadAd(final int siteId, final String pageId, final int formatId, boolean master, String target, final AdResponseHandler handler) {
		removeAllViews();
		if (loaderView != null)
			addView(loaderView);
		// the "load" ends on the next turn of the UI thread, as the real one ends after a request
		post(new Runnable() {
			@Override
			public void run() {
				TextView placeholder = new TextView(getContext());
				placeholder.setText("Ad " + siteId + "/" + pageId + "/" + formatId);
				placeholder.setTextColor(Color.DKGRAY);
				placeholder.setBackgroundColor(Color.LTGRAY);
				placeholder.setGravity(Gravity.CENTER);
				removeAllViews();
				addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				if (handler != null)
					handler.adLoadingCompleted(new SASAdElement());
			}
		});
	}

	public void onDestroy() {
		removeAllViews();
	}
}
