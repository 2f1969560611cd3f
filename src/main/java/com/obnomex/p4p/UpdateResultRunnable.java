/*
 * Posted by UpdateCheckTask to the UI thread when the login belongs to another app; running it
 * reports the unsupported case to App.
 */
package com.obnomex.p4p;

final class UpdateResultRunnable implements Runnable {
    
    final UpdateCheckTask task;
    private final SsoLoginInfo result;

    UpdateResultRunnable(UpdateCheckTask task, SsoLoginInfo res) {
        this.task = task;
        this.result = res;
    }

    @Override
    public final void run() {
        App.getInstance().onUnsupported();
    }
    
}
