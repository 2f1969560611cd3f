/*
 * Checked-change listener for PagerDialog's first tab. When that button becomes checked, the first
 * WebView is shown and the second and third hidden, so one view of the three remains; an uncheck
 * event changes nothing.
 */
package com.obnomex.uilib;

import android.view.View;
import android.widget.CompoundButton;

final class PagerFirstTabListener implements CompoundButton.OnCheckedChangeListener {
    final PagerDialog pager;

    PagerFirstTabListener(PagerDialog dlg) {
        pager = dlg;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            pager.firstWebView.setVisibility(View.VISIBLE);
            pager.secondWebView.setVisibility(View.INVISIBLE);
            pager.thirdWebView.setVisibility(View.INVISIBLE);
        }
    }
}
