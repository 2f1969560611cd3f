/*
 * Sends each checkbox change to the push store, with the dialog as the listener. It is attached
 * only when PushStore.getInstance() is non-null.
 */
package pl.selratec.fakt;

import android.widget.CompoundButton;

import com.obnomex.pushlib.PushStore;

final class PushToggleListener implements CompoundButton.OnCheckedChangeListener {
    final PushToggleDialog owner;

    PushToggleListener(PushToggleDialog dialog) {
        this.owner = dialog;
    }

    @Override
    public void onCheckedChanged(CompoundButton CompoundButton, boolean isChecked) {
        PushStore.getInstance().setPushState(isChecked, owner);
    }
}
