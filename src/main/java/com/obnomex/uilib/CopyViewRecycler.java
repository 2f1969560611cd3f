/*
 * Keeps a bounded list of pre-rendered item views for a copy-flow view, keyed by position,
 * returning a cached view when its position matches and otherwise creating one from the flow's
 * adapter. The class declares no constructor, so flow, items and capacity have to be assigned
 * before obtainView is used.
 */
package com.obnomex.uilib;

import android.view.View;

import java.util.LinkedList;

final class CopyViewRecycler

{

    CopyOfQueCoverFlow flow;
	protected LinkedList<CopyFlowItem> items;
	protected int capacity;

	/**
	 * When the list is full, the entry whose position is farthest from currPos (the first such on
	 * ties) gets the new view and position; this path expects at least one entry, which holds
	 * whenever capacity is above zero.
	 */
	public final View obtainView(int currPos, int position) {

		for (CopyFlowItem tmp : items)

			if (tmp.position == position)
				return tmp.view;

		View view;

		if (items.size() >= capacity) {

			// reuse the item farthest from the current position
			CopyFlowItem ret = null;

			for (CopyFlowItem tmp : items) {
				if (ret == null)
					ret = tmp;
				else {
					if (Math.abs(tmp.position - currPos) > Math.abs(ret.position - currPos)) {
						ret = tmp;
					}
				}
			}

			view = flow.adapter.getView();
			ret.view = view;
			// Measuring and laying out to the container's bounds before buildDrawingCache gives
			// the cached bitmap the container's size.
			view.measure(flow.widthMeasureSpec, flow.heightMeasureSpec);
			view.layout(flow.container.getLeft(), flow.container.getTop(), flow.container.getRight(),
					flow.container.getBottom());

			view.setDrawingCacheBackgroundColor(0);
			view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
			view.buildDrawingCache();

			ret.position = position;

			return view;

		} else {

			view = flow.adapter.getView();
			view.measure(flow.widthMeasureSpec, flow.heightMeasureSpec);
			view.layout(flow.container.getLeft(), flow.container.getTop(), flow.container.getRight(),
					flow.container.getBottom());
			view.setDrawingCacheBackgroundColor(0);
			view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
			view.buildDrawingCache();
			items.add(new CopyFlowItem(flow, view, position));

			return view;
		}

	}

}
