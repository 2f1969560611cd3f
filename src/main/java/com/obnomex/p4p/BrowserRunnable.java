package com.obnomex.p4p;

/**
 * UI thread worker posted when a new url is loaded.
 *
 */
final class BrowserRunnable implements Runnable {

    /**
     * the context
     */
    final InappBrowserActivity activity;

    /**
     * Creates a new BrowserRunnable.
     */
    BrowserRunnable(final InappBrowserActivity a) {

        this.activity = a;
    }

    /**
     * Worker.
     */
    @Override
    public final void run() {

        if (this.activity.webClient != null) {

            this.activity.webClient.hasHistory();
        }
        // Runs via runOnUiThread, so restoreButtons can update views after each recorded
        // navigation.
        InappBrowserActivity.restoreButtons();
    }
}
