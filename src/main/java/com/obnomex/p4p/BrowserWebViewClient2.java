/*
 * Gives feedback for InappBrowserActivity's web view. It shows the progress bar while a page
 * loads, copies the page title into the title view when the activity has none, and records each
 * newly requested URL on a stack. On load errors it shows a blocking alert. After a URL is
 * recorded, it posts a BrowserRunnable so the navigation buttons are refreshed on the UI thread.
 */
package com.obnomex.p4p;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obnomex.resources.ResourceStrings;

import java.util.HashMap;
import java.util.Stack;

/**
 * Custom WebView client.
 *
 */
final class BrowserWebViewClient2 extends WebViewClient {

    /**
     * the context
     */
    final InappBrowserActivity activity;

    /**
     * url history
     */
    private Stack<String> history = new Stack<String>();

    /**
     * urls -> titles
     */
    private HashMap<String, String> titles = new HashMap<String, String>();

    /**
     * Creates a new BrowserWebViewClient2.
     */
    BrowserWebViewClient2(final InappBrowserActivity a) {
        super();

        this.activity = a;
    }

    /**
     * Returns true if there is browser history.
     */
    public final synchronized boolean hasHistory() {

        return !history.isEmpty();
    }

    @Override
    public final void onPageFinished(WebView view, String url) {

        this.activity.progressBar.setVisibility(android.view.View.INVISIBLE);

        // A preset activity title wins; only an untitled activity takes the page's title.
        if (this.activity.title == null) {

            activity.titleView.setText(view.getTitle());
            titles.put(url, view.getTitle());
        }
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {

        this.activity.progressBar.setVisibility(android.view.View.VISIBLE);
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String url) {

        final AlertDialog.Builder b = new AlertDialog.Builder(this.activity);
        // A null description is replaced by the localized unknown-error text before being put into
        // the load-error message.
        String msg = description == null ? this.activity.getString(ResourceStrings.unknownError) : description;

        // Not cancelable, so the alert closes only through its OK button.
        b.setMessage(this.activity.getString(ResourceStrings.loadError, msg))
            .setCancelable(false)
            .setNeutralButton(this.activity.getString(ResourceStrings.okButton), new EmptyClickListener(this));
        final AlertDialog alert = b.create();
        alert.show();
    }

    @Override
    public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {

        synchronized (history) {

            // A URL equal to the top of the stack is not pushed again and triggers no button
            // refresh.
            if (!history.empty() && history.peek().equals(url)) {

                return super.shouldOverrideUrlLoading(view, url);
            }
            history.push(url);
        }
        activity.runOnUiThread(new BrowserRunnable(this.activity));
        // Returns the superclass result, so the WebView still loads the URL itself.
        return super.shouldOverrideUrlLoading(view, url);
    }
}
