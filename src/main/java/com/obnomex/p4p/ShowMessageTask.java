/*
 * UI task created by showMessageOnUi that passes its init result to the activity's onResult; a
 * null result does nothing.
 */
package com.obnomex.p4p;

import com.obnomex.util.gui.UiTask;

final class ShowMessageTask extends UiTask {
    
    final P4PActivity activity;
    private final InitResult message;

    ShowMessageTask(P4PActivity activity, InitResult result) {
        this.activity = activity;
        this.message = result;
    }

    @Override
    protected final void perform() {
        if(this.message != null) {
            activity.onResult(this.message);
        }
    }
}
