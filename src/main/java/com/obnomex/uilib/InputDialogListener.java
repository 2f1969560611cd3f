package com.obnomex.uilib;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * This class serves as an event listener for the input dialog's buttons.
 *
 */
public final class InputDialogListener implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {
    private DialogCallback callback;
    private EditText editText;

    /* (non-Javadoc)
     * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
     */
    @Override
    public final void onCancel(final DialogInterface dialog) {
    }

    /* (non-Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // Only the positive and negative buttons have a case here. Any other button value, such as
        // the neutral button, matches nothing and leaves the dialog as it is.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                editText.getText().toString();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                break;
        }
    }

}
