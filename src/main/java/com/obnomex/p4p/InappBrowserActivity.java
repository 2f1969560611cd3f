/*
 * Shows a web page, or inline HTML, in a WebView with a title bar and progress bar. start packs
 * the URL, optional title and zoom flag into intent extras, and onCreate reads them back to
 * configure and load the WebView. Back presses and closeActivity both stop loading, finish and
 * play the exit animation. checkManifest throws when the activity is not declared, so a missing
 * declaration shows up at that call.
 */
package com.obnomex.p4p;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnomex.resources.AnimRes;
import com.obnomex.resources.LayoutRes;
import com.obnomex.resources.ViewIdRes;
import com.obnomex.util.ManifestUtil;

/**
 * Simple embedded webbrowser.
 */

@SuppressLint("SetJavaScriptEnabled")
public class InappBrowserActivity extends Activity {
    private WebView webView;
    private String url = null;
    TextView titleView;
    ProgressBar progressBar;

    String title = null;


    /**
     * Sets a new webviewclient on the given webview.
     */
    public static BrowserWebViewClient attachClient(final WebView web, final String url, final boolean zoom) {

        // The new client is installed on the WebView and returned so the caller can keep a
        // reference to it.
        BrowserWebViewClient webClient = new BrowserWebViewClient(null, true);
        web.setWebViewClient(webClient);

        return webClient;

    }


    /**
     * One class reference serves both the launch intent and the manifest check.
     */
    private static Class<?> activityClass = InappBrowserActivity.class;


    protected static void warmUp() {
    }


    /**
     * Called after each recorded navigation. The browser layout has no back or forward buttons,
     * so there is nothing to update.
     */
    static void restoreButtons() {
    }


    /**
     * Checks registration in manifest.
     */
    public static void checkManifest(Context c) {
        boolean registered = ManifestUtil.isActivityDeclared(c, activityClass);
        if (!registered) {
            throw new IllegalStateException("\n\nInappBrowserActivity NOT declared in Manifest, copy from P4PLib Manifest..\n\n");
        }
    }


    /**
     * Call this to open InappBrowser
     *
     * @param c   Context
     * @param url open url
     */
    public static void start(final Context c, final String url, final String title, final boolean allowZoom) {

        // The application context builds the intent. The title extra is added only when non-null,
        // which is what onCreate's hasExtra check relies on.
        Intent intent = new Intent(c.getApplicationContext(), activityClass);
        intent.putExtra("EXTRA_URL", url);
        if (title != null) {
            intent.putExtra("EXTRA_TITLE", title);
        }
        intent.putExtra("EXTRA_ZOOM_ALLOWED", allowZoom);

        c.startActivity(intent);

        // overridePendingTransition exists only on Activity, so the enter animation is skipped for
        // other contexts.
        if (c instanceof Activity) {
            Activity a = (Activity) c;
            a.overridePendingTransition(AnimRes.browserEnter, 0);
        }

    }


    /**
     * Stops loading and closes the activity.
     */
    public void closeActivity(View v) {
        webView.stopLoading();
        finish();
        overridePendingTransition(0, AnimRes.browserExit);
    }


    @Override
    public void onBackPressed() {
        closeActivity(null);
    }


    /**
     * onCreate attaches client and sets title and loads extras url
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutRes.browserActivity);

        webView = (WebView) findViewById(ViewIdRes.webView);
        // webClient is set by its field initializer during construction, so it is already non-null
        // here.
        webView.setWebViewClient(webClient);
        webView.getSettings().setJavaScriptEnabled(true);

        int sdkVersion = Build.VERSION.SDK_INT;

        // Zoom defaults to allowed when the extra is absent.
        webView.getSettings().setBuiltInZoomControls(getIntent().getBooleanExtra("EXTRA_ZOOM_ALLOWED", true));

        // setDisplayZoomControls exists from Honeycomb on; turning it off hides the on-screen
        // buttons while leaving pinch zoom.
        if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
            webView.getSettings().setDisplayZoomControls(false);
        }


        progressBar = (ProgressBar) findViewById(ViewIdRes.progressBar);
        titleView = (TextView) findViewById(ViewIdRes.titleView);

        if (getIntent().hasExtra("EXTRA_TITLE")) {
            title = getIntent().getStringExtra("EXTRA_TITLE");
        }
        // With no title extra this sets null, so the title view shows no text.
        titleView.setText(title);


        url = getIntent().getStringExtra("EXTRA_URL");

        // A URL takes precedence; without one the HTML string in EXTRA_DATA is loaded as UTF-8.
        if (url != null) {
            webView.loadUrl(url);

        } else {
            final String data = getIntent().getStringExtra("EXTRA_DATA");
            webView.loadData(data, "text/html; charset=UTF-8", null);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    BrowserWebViewClient2 webClient = new BrowserWebViewClient2(this);


}
