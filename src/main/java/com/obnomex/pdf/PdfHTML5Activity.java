/*
 * Shows an unpacked HTML5 media package in a WebView. launchHtmlArticle turns the package's index
 * file into a file URI and starts the configured activity with it. onCreate reads the URI back and
 * closes the screen when it is missing. onStart sets up the WebView and loads the page each time
 * the screen becomes visible, and onStop clears it.
 */
package com.obnomex.pdf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.obnomex.p4p.media.Html5Media;
import com.obnomex.resources.AnimRes;
import com.obnomex.resources.IdRes;
import com.obnomex.resources.LayoutRes;

public class PdfHTML5Activity extends PdfBaseActivity {

	public static final String TAG = PdfHTML5Activity.class.getSimpleName();

	private WebView webView;
	ProgressBar progressBar;
	private String url = null;

	String baseUrl = "";

	WebChromeClient chromeClient = new ConsoleChromeClient(this);
	private WebViewClient webClient = new PdfWebViewClient(this);

	public static boolean launchHtmlArticle(Activity a, Html5Media t) {
		boolean result = false;
		try {
			if (null != PdfFiles.getInstance().html5ActivityClass) {
				// Returns false when no activity class is configured or when the launch throws.
				Uri uri = Uri.fromFile(t.getIndexFile());
				if (null != uri) {
					Intent i = new Intent(a, PdfFiles.getInstance().html5ActivityClass);
					i.putExtra("EXTRA_URI", uri.toString());
					a.startActivity(i);
					a.overridePendingTransition(AnimRes.html5OpenEnter, 0);
					result = true;
				}
			}
		} catch (Throwable e) {
			Log.e(TAG, "Error launching article", e);
		}
		return result;
	}

	public void closeActivity(View v) {
		finish();
		overridePendingTransition(0, AnimRes.closeExit);
	}

	@Override
	public void onBackPressed() {
		closeActivity(null);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			url = getIntent().getStringExtra("EXTRA_URI");
		} catch (Throwable e) {
		}

		try {
			Uri u = Uri.parse(url);
			// Keeps everything before the last path segment. For example, ".../pkg/index.html"
			// gives ".../pkg/". On failure baseUrl stays "".
			baseUrl = url.substring(0,
					url.lastIndexOf(u.getLastPathSegment()));
		} catch (Throwable e) {
		}

		// Without a URL the screen finishes before any layout is set, so webView stays null.
		if (null == url) {
			finish();
		} else {
			setContentView(LayoutRes.html5View);
			webView = (WebView) findViewById(IdRes.html5WebView);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setSupportZoom(false);

		// set client
		webView.setWebViewClient(webClient);
		webView.setWebChromeClient(chromeClient);

		// zoom
		webView.getSettings().setBuiltInZoomControls(true);
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			webView.getSettings().setDisplayZoomControls(false);
		}

		progressBar = (ProgressBar) findViewById(IdRes.html5Progress);
		webView.loadUrl(url);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Clears the view and the cache on stop; onStart loads the URL again.
		webView.clearView();
		webView.clearCache(false);
	}
}
