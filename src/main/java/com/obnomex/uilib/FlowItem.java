/*
 * Pairs one item view with the list position it shows in a QueCoverFlow, for ViewRecycler.
 */
package com.obnomex.uilib;

import android.view.View;

final class FlowItem {
    final QueCoverFlow flow;
    View view;
    int position;

    FlowItem(QueCoverFlow flow, View v, int position) {
        this.flow = flow;
        this.view = v;
        this.position = position;
    }
}
