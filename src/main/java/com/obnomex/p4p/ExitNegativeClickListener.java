/*
 * Button listener for the download error dialog's close button; a click calls exitApp, ending the
 * activity and then the process.
 */
package com.obnomex.p4p;

import android.content.DialogInterface;

final class ExitNegativeClickListener implements DialogInterface.OnClickListener {
    
    final P4PActivity activity;

    ExitNegativeClickListener(P4PActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.exitApp();
    }
}
