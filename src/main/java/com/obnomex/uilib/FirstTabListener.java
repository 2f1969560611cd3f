/*
 * Checked-change listener for HelpDialog's first tab. When that button becomes checked, it shows
 * the first WebView and hides the second; an uncheck event changes nothing, leaving the newly
 * checked tab's listener to set both views.
 */
package com.obnomex.uilib;

import android.view.View;
import android.widget.CompoundButton;

final class FirstTabListener implements CompoundButton.OnCheckedChangeListener {
    final HelpDialog dialog;

    FirstTabListener(HelpDialog dlg) {
        dialog = dlg;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            dialog.firstView.setVisibility(View.VISIBLE);
            dialog.secondView.setVisibility(View.INVISIBLE);
        }
    }
}
