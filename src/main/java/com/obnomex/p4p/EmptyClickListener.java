/*
 * Dialog button listener whose click does nothing, so pressing the button only lets the dialog
 * close.
 */
package com.obnomex.p4p;

import android.content.DialogInterface;

final class EmptyClickListener implements DialogInterface.OnClickListener {
    final BrowserWebViewClient2 owner;

    EmptyClickListener(BrowserWebViewClient2 owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {}
}
