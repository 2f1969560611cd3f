/*
 * Click listener holding one PagerDialog; the dialog attaches it to its close view, and each click
 * dismisses that dialog.
 */
package com.obnomex.uilib;

import android.view.View;

final class PagerDismissListener implements View.OnClickListener {
    final PagerDialog pager;

    PagerDismissListener(PagerDialog dlg) {
        pager = dlg;
    }

    @Override
    public final void onClick(View v) {
        pager.dismiss();
    }
}
