package com.obnomex.util.gui;

import android.view.View;
import android.view.ViewGroup;

/**
 * Keeps one child of the container selected by disabling it, while every other child stays enabled
 * and clickable. Clicks on the children are routed to this object.
 */
public final class ButtonGroup implements View.OnClickListener {
	private boolean reversed = false;
	private ViewGroup container;
	private ItemFactory adapter;
	private int selected = 0;
	private int count = 0;

	public ButtonGroup(ViewGroup vGroup, ItemFactory factory, int items) {
		this(vGroup, factory, items, false);
	}

	private ButtonGroup(ViewGroup vGroup, ItemFactory factory, int items, boolean invert) {
		container = vGroup;
		adapter = factory;
		reversed = false;
		selected = 0;
		count = items;

		this.container.removeAllViews();
		// Only the selected child is disabled, all others are enabled
		int selectedChild = reversed ? count - 1 - selected : selected;
		for (int i = 0; i < items; i++) {
			View nChild = adapter.createView();
			nChild.setOnClickListener(this);
			container.addView(nChild);
			if (i == selectedChild)
				nChild.setEnabled(false);
			else
				nChild.setEnabled(true);
		}
	}

	public final synchronized int getSelected() {
		return selected;
	}

	/**
	 * Selects the item at the given index.
	 * 
	 * @param index
	 *            index of the item to select
	 * @param fireAction
	 *            whether the factory is notified about the selection
	 */
	public final synchronized void setSelected(int index, boolean fireAction) {
		selected = index;
		// Only the selected child is disabled, all others are enabled
		int selectedChild = reversed ? count - 1 - selected : selected;
		// Loops over the actual children rather than count, so an index outside the child range
		// leaves every child enabled.
		for (int i = 0; i < container.getChildCount(); i++) {
			if (i == selectedChild)
				container.getChildAt(i).setEnabled(false);
			else
				container.getChildAt(i).setEnabled(true);
		}
		// The factory is told only after the views are updated, so it sees the new enabled states.
		if (fireAction)
			adapter.onItemSelected(selected);
	}

	@Override
	public final void onClick(View v) {
		for (int i = 0; i < container.getChildCount(); i++) {
			// Matches by identity; a view that is not a child of the container changes nothing.
			if (container.getChildAt(i) == v) {
				if (reversed)
					this.setSelected((count - 1 - i), true);
				else
					this.setSelected(i, true);
				return;
			}
		}
	}
}
