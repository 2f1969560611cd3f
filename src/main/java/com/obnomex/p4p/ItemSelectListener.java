/*
 * Handles a choice from the activity's item dialog for its current issue. Index 0 re-downloads the
 * issue through processIssueUpdate when the network check passes and otherwise shows a long toast;
 * index 1 opens the issue from page 0; other indexes are ignored.
 */
package com.obnomex.p4p;

import android.content.DialogInterface;
import android.widget.Toast;

import com.obnomex.resources.ResourceStrings;

final class ItemSelectListener implements DialogInterface.OnClickListener {
    final P4PActivity activity;

    ItemSelectListener(P4PActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int item) {
        switch(item) {
        case 0:
            if(AppSession.checkNetwork()) {
                P4PActivity.processIssueUpdate(activity.currentIssue);
            } else {
                // hint to check if network works
                Toast.makeText(activity.getBaseContext(), ResourceStrings.invalidItemMessage, Toast.LENGTH_LONG)
                        .show();
            }
            break;
        case 1:
            activity.openIssue(activity.currentIssue);
            break;
        default:
            break;
        }
    }
}
