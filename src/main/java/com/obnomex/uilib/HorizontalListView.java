/*
 * Shows an adapter's items in one horizontal row that scrolls by drag or fling. Each layout pass
 * clamps the requested position scrollX to 0 through maxX and shifts the attached children by its
 * distance from currentX. It then detaches children pushed off either edge into a recycling queue
 * and attaches the items coming into view. A Scroller drives further passes during a fling, and a
 * data change rebuilds the children at the same scroll position.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;

/**
 * A list that lays its adapter's views out in a row and scrolls them sideways. Only the views that
 * fit are attached; leftViewIndex is the adapter position just before the first attached child.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	ListAdapter adapter;
	/**
	 * leftViewIndex stays -1 while the first item is attached; rightViewIndex is the position of
	 * the next item to attach on the right.
	 */
	int leftViewIndex = -1;
	private int rightViewIndex = 0;
	/** Scroll position the attached children are laid out for. */
	int currentX;
	/** Scroll position asked for by a scroll or fling. */
	int scrollX;
	/**
	 * Set only once the last item has been attached and measured, so until then scrolling to the
	 * right has no bound.
	 */
	private int maxX = Integer.MAX_VALUE;
	/**
	 * Left x at which the first attached child is placed.
	 */
	private int displayOffset = 0;
	boolean dataChanged = false;
	boolean isScrolling = false;
	private Scroller scroller;
	private GestureDetector gestureDetector;
	/**
	 * Detached children wait here and are handed back to the adapter as convertView.
	 */
	private final LinkedList<View> removedViews = new LinkedList<View>();
	AdapterView.OnItemSelectedListener onItemSelectedListener;
	AdapterView.OnItemClickListener onItemClickListener;
	AdapterView.OnItemLongClickListener longClickListener;
	private final DataSetObserver dataObserver = new HorizontalListViewDataObserver(this);

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, new HorizontalListGestureListener(this));
		initView();
	}

	private synchronized void initView() {
		leftViewIndex = -1;
		rightViewIndex = 0;
		displayOffset = 0;
		currentX = 0;
		scrollX = 0;
		maxX = Integer.MAX_VALUE;
	}

	@Override
	public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
		onItemSelectedListener = listener;
	}

	@Override
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		super.setOnItemClickListener(listener);
		onItemClickListener = listener;
	}

	@Override
	public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
		longClickListener = listener;
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		attachAdapter(adapter);
	}

	public void attachAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(dataObserver);
		}
		this.adapter = adapter;
		this.adapter.registerDataSetObserver(dataObserver);
		reset();
	}

	/**
	 * Drops every child and starts again from the first item.
	 */
	synchronized void reset() {
		initView();
		removeAllViewsInLayout();
		requestLayout();
	}

	@Override
	public void setSelection(int position) {
	}

	private void addAndMeasureChild(final View child, int viewPos) {
		LayoutParams params = child.getLayoutParams();
		if (params == null) {
			// Without layout params a child is as wide as its content and as tall as this view.
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		}
		// Adding the child inside the layout pass without requesting a new layout keeps the pass
		// from scheduling itself again.
		addViewInLayout(child, viewPos, params, true);
		child.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
	}

	@Override
	protected synchronized void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (adapter == null) {
			return;
		}
		if (dataChanged) {
			// After a data change every child is dropped and rebuilt from item 0, but scrollX
			// keeps the old position, so the row does not jump back to the start.
			int oldX = currentX;
			initView();
			removeAllViewsInLayout();
			scrollX = oldX;
			dataChanged = false;
		}
		if (scroller.computeScrollOffset()) {
			scrollX = scroller.getCurrX();
		}
		positionItems();
		if (!scroller.isFinished()) {
			// While a fling runs, each pass queues the next one, which moves the row to the
			// scroller's next position.
			post(new Runnable() {
				@Override
				public void run() {
					requestLayout();
				}
			});
		}
	}

	/**
	 * Lays the children out for scrollX: drops those scrolled out, adds those scrolled in and
	 * places them; currentX then equals scrollX.
	 */
	void positionItems() {
		if (adapter == null) {
			return;
		}
		if (scrollX <= 0) {
			scrollX = 0;
			scroller.forceFinished(true);
		}
		if (scrollX >= maxX) {
			scrollX = maxX;
			scroller.forceFinished(true);
		}
		// dx is how far the children move; scrolling from currentX 100 to scrollX 150 gives dx
		// -50, so the children shift 50 pixels left.
		int dx = currentX - scrollX;

		// remove the children that left the view
		View child = getChildAt(0);
		while (child != null && child.getRight() + dx <= 0) {
			// The next child now starts where this one started, so the offset grows by the removed
			// width.
			displayOffset += child.getMeasuredWidth();
			removedViews.offer(child);
			removeViewInLayout(child);
			leftViewIndex++;
			child = getChildAt(0);
		}
		child = getChildAt(getChildCount() - 1);
		while (child != null && child.getLeft() + dx >= getWidth()) {
			removedViews.offer(child);
			removeViewInLayout(child);
			rightViewIndex--;
			child = getChildAt(getChildCount() - 1);
		}

		// add the children that came in on the right, then on the left
		child = getChildAt(getChildCount() - 1);
		int edge = child != null ? child.getRight() : 0;
		while (edge + dx < getWidth() && rightViewIndex < adapter.getCount()) {
			View v = adapter.getView(rightViewIndex, removedViews.poll(), this);
			addAndMeasureChild(v, -1);
			edge += v.getMeasuredWidth();
			if (rightViewIndex == adapter.getCount() - 1) {
				// Example: width 300, three items 200 wide, currentX 0 and edge 600 after the last
				// item give maxX 300, the scroll that puts the last item's right edge at the
				// view's right edge.
				maxX = currentX + edge - getWidth();
				if (maxX < 0) {
					maxX = 0;
				}
			}
			rightViewIndex++;
		}
		child = getChildAt(0);
		edge = child != null ? child.getLeft() : 0;
		while (edge + dx > 0 && leftViewIndex >= 0) {
			View v = adapter.getView(leftViewIndex, removedViews.poll(), this);
			addAndMeasureChild(v, 0);
			edge -= v.getMeasuredWidth();
			leftViewIndex--;
			displayOffset -= v.getMeasuredWidth();
		}

		// place them
		if (getChildCount() > 0) {
			// Children are placed side by side from displayOffset, shifted by this pass's dx, each
			// at its measured size and aligned to the top.
			displayOffset += dx;
			int left = displayOffset;
			for (int i = 0; i < getChildCount(); i++) {
				View c = getChildAt(i);
				int width = c.getMeasuredWidth();
				c.layout(left, 0, left + width, c.getMeasuredHeight());
				left += width;
			}
		}
		currentX = scrollX;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = super.dispatchTouchEvent(ev);
		// The gesture detector sees every event, even one a child has already handled.
		handled |= gestureDetector.onTouchEvent(ev);
		return handled;
	}

	boolean fling(float velocityX) {
		synchronized (this) {
			// The velocity is negated because a leftward swipe has negative velocityX but must
			// increase scrollX; the fling is bounded to 0 through maxX.
			scroller.fling(scrollX, 0, (int) -velocityX, 0, 0, maxX, 0, 0);
		}
		requestLayout();
		return true;
	}

	boolean handleDown() {
		// A touch down stops a running fling where it is.
		scroller.forceFinished(true);
		return true;
	}
}
