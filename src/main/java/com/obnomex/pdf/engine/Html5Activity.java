/*
 * Shows a URL in a full-screen WebView with JavaScript enabled. launch checks the URL and starts
 * the activity with it in EXTRA_URI. onCreate reads it back, derives baseUrl and sets the layout.
 * onStart configures the WebView, attaches the client objects built with this activity, and loads
 * the URL. onStop clears the view and cache.
 */
package com.obnomex.pdf.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.io.File;

import pl.selratec.fakt.ViewIdHolder;
import pl.selratec.fakt.ScreenLayoutHolder;

public class Html5Activity extends Activity {
	
	
	public static boolean launch(Context c, String url) {
		try {
			if (Uri.parse(url)!=null && (!url.startsWith("file://") || new File(url.substring(7)).exists())) {
				Intent i = new Intent(c, Html5Activity.class);
				i.putExtra(EXTRA_URI, url);
				c.startActivity(i);
				return true;
			}
		} catch (Throwable t) { }
		return false;
	}


	private WebView webView;
	ProgressBar progressBar;
	
	static final String EXTRA_URI = "EXTRA_URI";
	
	private String url = null;
	String baseUrl = "";	
	
	public void closeActivity(View v) {
		finish();
	}

	WebChromeClient chromeClient = new Html5ChromeClient(this);
	
	private WebViewClient viewClient = new Html5WebViewClient(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
        	url = getIntent().getStringExtra(EXTRA_URI);
        } catch (Throwable t) {
        }
        try {
        Uri uri = Uri.parse(url);
        baseUrl = url.substring(0, url.lastIndexOf(uri.getLastPathSegment()));
        } catch (Throwable t) {
        	
        }
        // Without a URL the activity finishes before any layout is set.
        if (url == null) {
        	finish();
        } else {
		    setContentView(ScreenLayoutHolder.html5Screen);
		    webView = (WebView) findViewById(ViewIdHolder.html5WebView);        	
        }
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    }
    
    @Override
    protected void onStart() {
    	super.onStart();

        // Configuration and loading happen in onStart, so they run again, and the page reloads,
        // every time the activity becomes visible.
        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);

        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportZoom(false); // This disables zooming
        webView.setWebViewClient(viewClient);
        webView.setWebChromeClient(chromeClient);
        webView.getSettings().setBuiltInZoomControls(true);

        // setDisplayZoomControls exists only from API level 11, so it is guarded.
        if (Build.VERSION.SDK_INT >= 11) {
            webView.getSettings().setDisplayZoomControls(false);
        }

        progressBar = (ProgressBar) findViewById(ViewIdHolder.html5Progress);

        webView.loadUrl(url);

    }  
    
    @Override
    protected void onStop() {
    	super.onStop();
        webView.clearView();
        webView.clearCache(false);
    }

}
