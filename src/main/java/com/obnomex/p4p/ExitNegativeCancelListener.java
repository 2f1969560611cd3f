/*
 * Cancel listener used by the download error dialog; cancelling calls exitApp, so the activity
 * finishes and the process then ends.
 */
package com.obnomex.p4p;

import android.content.DialogInterface;

final class ExitNegativeCancelListener implements DialogInterface.OnCancelListener {
    
    final P4PActivity activity;

    ExitNegativeCancelListener(P4PActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.exitApp();
    }
}
