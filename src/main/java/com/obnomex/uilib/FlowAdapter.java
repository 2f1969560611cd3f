package com.obnomex.uilib;

import android.view.View;

/**
 * 
 * A simple adapter class to populate the flow. We need to implement this class
 * with the following methods.
 */
public abstract class FlowAdapter {

	/**
	 * Takes no position, so each call should return a distinct view. The recyclers store it for
	 * any position.
	 */
	public abstract View getView();

	public abstract int getCount();
}
