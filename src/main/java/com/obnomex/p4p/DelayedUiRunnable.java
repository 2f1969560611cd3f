/*
 * Runnable for a background thread: it sleeps for the given milliseconds, then posts the UI task
 * to the activity's UI thread; an interrupt or any error drops the task silently.
 */
package com.obnomex.p4p;

import com.obnomex.util.gui.UiTask;

final class DelayedUiRunnable implements Runnable {

    final P4PActivity activity;
    private final int delay;
    private final UiTask action;

    DelayedUiRunnable(P4PActivity activity, int delay, UiTask action) {
        this.activity = activity;
        this.delay = delay;
        this.action = action;
    }

    @Override
    public final void run() {
        try {
            Thread.sleep(delay);
            activity.runOnUiThread(action);
        } catch (Throwable t) {
        }
    }
}
