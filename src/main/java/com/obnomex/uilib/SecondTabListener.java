/*
 * Checked-change listener for HelpDialog's second tab. When that button becomes checked, it shows
 * the second WebView and hides the first; an uncheck event changes nothing, leaving the newly
 * checked tab's listener to set both views.
 */
package com.obnomex.uilib;

import android.view.View;
import android.widget.CompoundButton;

final class SecondTabListener implements CompoundButton.OnCheckedChangeListener {
    final HelpDialog dialog;

    SecondTabListener(HelpDialog dlg) {
        dialog = dlg;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            dialog.secondView.setVisibility(View.VISIBLE);
            dialog.firstView.setVisibility(View.INVISIBLE);
        }
    }
}
