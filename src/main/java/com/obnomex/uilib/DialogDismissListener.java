/*
 * Click listener holding one HelpDialog; HelpDialog attaches it to its close view, and each click
 * dismisses that dialog.
 */
package com.obnomex.uilib;

import android.view.View;

final class DialogDismissListener implements View.OnClickListener {
    final HelpDialog dialog;

    DialogDismissListener(HelpDialog dlg) {
        dialog = dlg;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
    }
}
