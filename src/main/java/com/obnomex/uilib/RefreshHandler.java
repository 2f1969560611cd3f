/*
 * Animates the pull-to-refresh header of a RefreshableListView toward a target height by sending
 * itself messages whose arg1 is the current height. REFRESH_EVENT stops at pullThreshold and every
 * other code at zero; RefreshableListView posts the first message on release and clears pending
 * ones on a new touch down.
 */
package com.obnomex.uilib;

import android.os.Handler;
import android.os.Message;

final class RefreshHandler extends Handler {
    final RefreshableListView listView;

    RefreshHandler(RefreshableListView listView) {
        this.listView = listView;
    }

    @Override
    public final void handleMessage(Message paramMessage) {
        super.handleMessage(paramMessage);
        int j;

        switch (paramMessage.what) {
            case RefreshableListView.REFRESH_EVENT:
                j = listView.pullThreshold;
                break;
            case RefreshableListView.RELEASE_EVENT:
            default:
                j = 0;
                break;

        }
        // shrink the header step by step until it drops below the target height
        if (paramMessage.arg1 < j)
            return;
        listView.setHeaderHeight(paramMessage.arg1);
        // Each step covers a tenth of the remaining distance, at least one pixel: with target 124
        // and height 200 the next height is 193, and once within ten pixels it drops by one until
        // it lands exactly on the target.
        int delta = (paramMessage.arg1 - j) / 10;

        if (delta == 0) {
            // Messages are sent without delay, so each step runs on a later pass of the handler's
            // queue.
            listView.handler.sendMessage(listView.handler.obtainMessage(paramMessage.what, paramMessage.arg1 - 1, 0));
        } else {
            listView.handler.sendMessage(listView.handler.obtainMessage(paramMessage.what, paramMessage.arg1 - delta, 0));
        }

    }
}
