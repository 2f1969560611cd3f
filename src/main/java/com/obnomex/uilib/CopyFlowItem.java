/*
 * Links one item view to the list position it shows in a CopyOfQueCoverFlow; CopyViewRecycler
 * reuses these entries.
 */
package com.obnomex.uilib;

import android.view.View;

final class CopyFlowItem {
    final CopyOfQueCoverFlow flow;
    View view;
    int position;

    CopyFlowItem(CopyOfQueCoverFlow flow, View v, int position) {
        this.flow = flow;
        this.view = v;
        this.position = position;
    }
}
