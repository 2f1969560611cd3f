/*
 * Cancel listener: cancelling the dialog, for example with the back key, calls exitApp, which
 * finishes the activity and then ends the process.
 */
package com.obnomex.p4p;

import android.content.DialogInterface;

final class ExitCancelListener implements DialogInterface.OnCancelListener {
    
    final P4PActivity activity;

    ExitCancelListener(P4PActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.exitApp();
    }
}
