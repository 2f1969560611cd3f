/*
 * Button listener that finishes only the activity on click, leaving the process and other
 * activities running.
 */
package com.obnomex.p4p;

import android.content.DialogInterface;

final class FinishClickListener implements DialogInterface.OnClickListener {
    
    final P4PActivity activity;

    FinishClickListener(P4PActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
