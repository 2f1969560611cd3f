package com.obnomex.uilib;

import android.view.View;

/**
 *
 * A simple adapter class to populate the flow. We need to implement this class
 * with the following methods.
 */
public abstract class CopyFlowAdapter {

	public abstract View getView();

    public abstract int getItemWidth();

	public abstract int getCount();
}
