/*
 * Caches a limited number of pre-rendered item views for a cover flow, keyed by item position. A
 * request for a cached position returns its view; otherwise a new view comes from the flow's data
 * source, either as a new entry or, once the cache is full, placed in the entry farthest from the
 * current position. Each new view is measured with the flow's specs, laid out to the container's
 * bounds and has its drawing cache built.
 */
package com.obnomex.uilib;

import android.view.View;

import java.util.LinkedList;

final class BzvViewRecycler

{

	final BZVQueCoverFlow flow;
	protected LinkedList<BzvFlowItem> items;
	protected int capacity;

	BzvViewRecycler(BZVQueCoverFlow flow, int capacity) {
		this.flow = flow;
		items = new LinkedList<BzvFlowItem>();
		this.capacity = capacity;
	}

	/**
	 * Synchronized so scans and changes of items do not interleave between threads. Returns null
	 * only when the cache is empty and capacity is zero or less.
	 */
	public synchronized final View obtainView(int currPos, int position) {

		for (BzvFlowItem tmp : items) {

			if (tmp.position == position)
				return tmp.view;
		}

		View view;

		if (items.size() >= capacity) {

			// reuse the item farthest from the current position
			BzvFlowItem ret = null;

			for (BzvFlowItem tmp : items) {
				if (ret == null)
					ret = tmp;
				else {
					// Strict comparison keeps the earlier entry on ties; with currPos 5 and cached
					// positions 2, 9, 6 the distances are 3, 4, 1, so the entry for 9 is reused.
					if (Math.abs(tmp.position - currPos) > Math.abs(ret.position - currPos)) {
						ret = tmp;
					}
				}
			}

			if (ret == null)
				return null;

			// Frees the outgoing view's cached bitmap before the entry is pointed at the new view.
			ret.view.destroyDrawingCache();
			view = flow.dataSource.getView();
			ret.view = view;
			view.measure(flow.widthMeasureSpec, flow.heightMeasureSpec);
			view.layout(flow.container.getLeft(), flow.container.getTop(), flow.container.getRight(),
					flow.container.getBottom());

			view.setDrawingCacheBackgroundColor(0);
			view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
			view.buildDrawingCache();

			ret.position = position;

			return view;

		} else {

			view = flow.dataSource.getView();
			view.measure(flow.widthMeasureSpec, flow.heightMeasureSpec);
			view.layout(flow.container.getLeft(), flow.container.getTop(), flow.container.getRight(),
					flow.container.getBottom());
			view.setDrawingCacheBackgroundColor(0);
			view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
			view.buildDrawingCache();
			items.add(new BzvFlowItem(flow, view, position));

			return view;
		}
	}

}
