/*
 * Finishes MainActivity when the dialog button is pressed; onResult uses it for the button of the
 * status -1000 dialog.
 */
package pl.selratec.fakt;

import android.content.DialogInterface;

final class FinishOkListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    FinishOkListener(MainActivity a) {
        this.activity = a;
    }

    @Override
    public final void onClick(DialogInterface arg0, int arg1) {
        this.activity.finish();
    }
}
