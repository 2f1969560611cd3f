/*
 * Checked-change listener for PagerDialog's third tab. When that button becomes checked, the third
 * WebView is shown and the first and second hidden, so one view of the three remains; an uncheck
 * event changes nothing.
 */
package com.obnomex.uilib;

import android.view.View;
import android.widget.CompoundButton;

final class PagerThirdTabListener implements CompoundButton.OnCheckedChangeListener {
    final PagerDialog pager;

    PagerThirdTabListener(PagerDialog dlg) {
        pager = dlg;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            pager.secondWebView.setVisibility(View.INVISIBLE);
            pager.firstWebView.setVisibility(View.INVISIBLE);
            pager.thirdWebView.setVisibility(View.VISIBLE);
        }
    }
}
