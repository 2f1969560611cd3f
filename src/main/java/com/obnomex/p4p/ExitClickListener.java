/*
 * Dialog button listener that exits the app: exitApp finishes the activity, and its onDestroy then
 * ends the process.
 */
package com.obnomex.p4p;

import android.content.DialogInterface;

final class ExitClickListener implements DialogInterface.OnClickListener {

    final P4PActivity activity;
    
    ExitClickListener(P4PActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.exitApp();
    }
}
