/*
 * Cancel listener that finishes only the activity when its dialog is cancelled; unlike the exit
 * listeners, the process keeps running.
 */
package com.obnomex.p4p;

import android.content.DialogInterface;

final class FinishCancelListener implements DialogInterface.OnCancelListener {
    
    final P4PActivity activity;

    FinishCancelListener(P4PActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.finish();
    }
}
