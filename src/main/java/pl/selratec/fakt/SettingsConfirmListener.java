/*
 * Pops the settings navigation stack when its dialog button is clicked. The pressed button's id is
 * ignored.
 */
package pl.selratec.fakt;

import android.content.DialogInterface;

final class SettingsConfirmListener implements DialogInterface.OnClickListener {
    final SettingsActivity settings;

    SettingsConfirmListener(SettingsActivity activity) {
        this.settings = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        settings.navigationView.pop(true);
    }
}
