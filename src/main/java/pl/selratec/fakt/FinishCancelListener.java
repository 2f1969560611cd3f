/*
 * Finishes MainActivity when a dialog is cancelled; onResult attaches it to the dialog for status
 * -1000.
 */
package pl.selratec.fakt;

import android.content.DialogInterface;

final class FinishCancelListener implements DialogInterface.OnCancelListener {
    final MainActivity activity;

    FinishCancelListener(MainActivity a) {
        this.activity = a;
    }

    @Override
    public final void onCancel(DialogInterface arg0) {
        this.activity.finish();
    }
}
