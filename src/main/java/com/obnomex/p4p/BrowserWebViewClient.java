/*
 * Intercepts web links clicked in a WebView and opens them in the in-app browser activity, passing
 * along the base URL and open-in-browser flag given at construction.
 */
package com.obnomex.p4p;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class BrowserWebViewClient extends WebViewClient {
    
    protected String baseUrl;
    protected boolean openInBrowser;
    
    protected Navigable urlFilter;

    public BrowserWebViewClient(String baseUrl, boolean openInBrowser) {
        this.baseUrl = baseUrl;
        this.openInBrowser = openInBrowser;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        if(urlFilter != null && urlFilter.canGoBack()) {
            return true;
        }
        // Any URL starting with http, so https too, is caught here; returning true stops the
        // WebView from loading it itself.
        if(url.startsWith("http")) {
            // The app's current activity is preferred as the launch context; the WebView's own
            // context is used when none is registered.
            Context uiContext = App.getInstance().getActivity();
            if(uiContext == null) {
                uiContext = view.getContext();
            }
            InappBrowserActivity.start(uiContext, url, baseUrl, openInBrowser);

            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }


}
