/*
 * Links one item view to the list position it currently shows in a cover flow; recyclers reassign
 * both fields.
 */
package com.obnomex.uilib;

import android.view.View;

final class BzvFlowItem {
    final BZVQueCoverFlow flow;
    View view;
    int position;

    BzvFlowItem(BZVQueCoverFlow flow, View v, int position) {
        this.flow = flow;
        this.view = v;
        this.position = position;
    }
}
