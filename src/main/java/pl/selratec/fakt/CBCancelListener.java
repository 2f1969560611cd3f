/*
 * Calls closeActivity on the CB activity whenever the dialog it listens to is cancelled.
 */
package pl.selratec.fakt;

import android.content.DialogInterface;

final class CBCancelListener implements DialogInterface.OnCancelListener {
    CBCancelListener(final CBActivity activity) {
        this.activity = activity;
    }

    final CBActivity activity;

    @Override
    public final void onCancel(final DialogInterface dialog) {
        activity.closeActivity();
    }
}
