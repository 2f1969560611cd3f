/*
 * Finishes the main activity when any button of its dialog is clicked; which button was pressed is
 * not examined.
 */
package pl.selratec.fakt;

import android.content.DialogInterface;

final class MainExitClickListener implements DialogInterface.OnClickListener {
    MainExitClickListener(final MainActivity activity) {
        super();
        this.activity = activity;
    }

    final MainActivity activity;

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        activity.finish();
    }
}
