/*
 * Adapter observer for HorizontalListView. A change sets dataChanged under the list's lock for the
 * next layout, while invalidation resets the list; both then request a redraw and relayout.
 */
package com.obnomex.uilib;

import android.database.DataSetObserver;

final class HorizontalListViewDataObserver extends DataSetObserver {
	final HorizontalListView listView;
	
	HorizontalListViewDataObserver(HorizontalListView listView) {
		this.listView = listView;
	}
	
	@Override
	public void onChanged() {
		synchronized(listView){
			listView.dataChanged = true;
		}
		listView.invalidate();
		listView.requestLayout();
	}

	@Override
	public void onInvalidated() {
		listView.reset();
		listView.invalidate();
		listView.requestLayout();
	}
}
