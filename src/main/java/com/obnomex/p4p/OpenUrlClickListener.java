/*
 * On click, opens a non-empty URL with an ACTION_VIEW intent in whatever app handles it, then
 * finishes the activity. A null or empty URL skips the intent and only finishes, and if no app
 * handles the URL the activity still finishes.
 */
package com.obnomex.p4p;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class OpenUrlClickListener implements DialogInterface.OnClickListener {

    final P4PActivity activity;
    private final String url;

    OpenUrlClickListener(P4PActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if(url != null && url.length() > 0) {
            final Intent actionIntent = new Intent(Intent.ACTION_VIEW);
            // Starts the viewing app in its own task rather than on top of this activity's task.
            actionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            actionIntent.setData(Uri.parse(url));
            try {
                activity.startActivity(actionIntent);
            } catch (final ActivityNotFoundException e) {
                // No installed app handles this URL; it is not opened.
            }
        } else if (url != null && url.length() != 0) {
            return;
        }
        activity.finish();
    }
}
