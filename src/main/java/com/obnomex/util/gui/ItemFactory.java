/*
 * Creates the child views ButtonGroup adds, and receives its selected index.
 */
package com.obnomex.util.gui;

import android.view.View;

public interface ItemFactory {
	public View createView();

	public void onItemSelected(int index);
}
