/*
 * Checked-change listener for PagerDialog's second tab. When that button becomes checked, the
 * second WebView is shown and the first and third hidden, so one view of the three remains; an
 * uncheck event changes nothing.
 */
package com.obnomex.uilib;

import android.view.View;
import android.widget.CompoundButton;

final class PagerSecondTabListener implements CompoundButton.OnCheckedChangeListener {
    final PagerDialog pager;

    PagerSecondTabListener(PagerDialog dlg) {
        pager = dlg;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            pager.secondWebView.setVisibility(View.VISIBLE);
            pager.firstWebView.setVisibility(View.INVISIBLE);
            pager.thirdWebView.setVisibility(View.INVISIBLE);
        }
    }
}
