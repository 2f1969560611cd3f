/*
 * Finishes the main activity when the dialog it listens to is cancelled, as MainExitClickListener
 * does on a button click.
 */
package pl.selratec.fakt;

import android.content.DialogInterface;

final class MainExitCancelListener implements DialogInterface.OnCancelListener {
    MainExitCancelListener(final MainActivity activity) {
        super();
        this.activity = activity;
    }

    final MainActivity activity;

    @Override
    public final void onCancel(final DialogInterface dialog) {
        activity.finish();
    }
}
