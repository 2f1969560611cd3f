/*
 * Handles any button of a CB dialog: a non-empty url is opened in a viewing app started as a new
 * task, and then the activity is closed. With a null or empty url the activity just finishes.
 */
package pl.selratec.fakt;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class CBOpenUrlListener implements DialogInterface.OnClickListener {
    CBOpenUrlListener(final CBActivity activity, final String url) {
        this.activity = activity;
        this.url = url;
    }

    final CBActivity activity;

    private final String url;

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        if (url != null && url.length() > 0) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(url));
            try {
                activity.startActivity(intent);
            } catch (final ActivityNotFoundException e) {
                // No installed app handles this URL; it is not opened.
            }
            // closeActivity runs even when no installed app could open the url.
            activity.closeActivity();
        } else if (url != null && url.length() == 0) {
            activity.finish();
        } else {
            activity.finish();
        }
    }
}
