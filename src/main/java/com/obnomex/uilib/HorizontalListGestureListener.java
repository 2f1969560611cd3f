/*
 * Translates touch gestures on a HorizontalListView into press highlights, scrolling and item
 * callbacks, working directly on the list's package-visible fields. onScroll adds the horizontal
 * distance to scrollX under the list's lock and repositions the children, while onDown and onFling
 * hand off to the list's handleDown and fling. Taps and long presses are matched to a child by
 * comparing raw screen coordinates with each child's on-screen bounds. An item's position is
 * leftViewIndex + 1 + the child's index, so the child at index 0 maps to position leftViewIndex +
 * 1.
 */
package com.obnomex.uilib;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

final class HorizontalListGestureListener extends GestureDetector.SimpleOnGestureListener{
	final HorizontalListView listView;

	HorizontalListGestureListener(HorizontalListView listView) {
		this.listView = listView;
	}

    /**
     * Uses raw screen coordinates on both sides, so the list's own offset does not matter. For
     * example, a child at (100, 40) sized 50x30 contains raw (120, 55) but not (150, 55), because
     * Rect excludes its right edge.
     */
    private static boolean isTouchInside(final MotionEvent motionEvent, final View view) {
        final Rect rect = new Rect();
        int[] xy = new int[2];
        view.getLocationOnScreen(xy);
        int x=xy[0];
        int y=xy[1];
        rect.set(x,y, x+view.getWidth(), y+view.getHeight());
        return rect.contains((int)motionEvent.getRawX(), (int)motionEvent.getRawY());
    }

	@Override
	public boolean onDown(MotionEvent e) {
		// A new touch clears the scroll flag and highlights only the child under the finger,
		// giving press feedback before any tap is confirmed.
		listView.isScrolling = false;
        for (int i=0; i < listView.getChildCount(); i++) {
            final View child = listView.getChildAt(i);
            child.setPressed(isTouchInside(e, child));
        }
		return listView.handleDown();
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2,
			float velocityX, float velocityY){
        // A fling drops every highlight before the horizontal velocity is passed to the list.
        for (int i=0; i < listView.getChildCount(); i++) {
            final View child = listView.getChildAt(i);
            child.setPressed(false);
        }
		return listView.fling(velocityX);
	}
	
	@Override
	public void onLongPress(MotionEvent event){
		if(listView.longClickListener != null){
			// The first child whose bounds hold the press is reported and the loop stops. E.g.
			// leftViewIndex 4 and child index 2 report position 7 together with the adapter id at
			// 7.
			int clickableCount = listView.getChildCount();
			for(int i=0; i < clickableCount; i++){
				View child = listView.getChildAt(i);
                if (isTouchInside(event, child)) {
                    listView.longClickListener.onItemLongClick(listView, child, listView.leftViewIndex + 1 + i, listView.adapter.getItemId(i + (listView.leftViewIndex + 1)));
                    break;
                }
			}
		}
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY){
        for (int i=0; i < listView.getChildCount(); i++) {
            final View child = listView.getChildAt(i);
            child.setPressed(false);
        }
        listView.isScrolling = true;
		// The scrollX update and the repositioning run as one step under the list's monitor, the
		// same lock the data observer takes when it flags a change. A positive distanceX, from the
		// finger moving left, raises scrollX.
		synchronized(listView){
			listView.scrollX += (int)distanceX;
			listView.positionItems();
		}
		// currentX follows the new scrollX so later layout starts from the scrolled offset.
		listView.currentX = listView.scrollX;
		return true;
	}
	
	@Override
	public boolean onSingleTapConfirmed(MotionEvent event){
		boolean itemSelected = false;
		// Returns true only when a listener was actually notified; the click and selected
		// listeners can both fire for the same tap.
		if(listView.onItemClickListener != null || listView.onItemSelectedListener != null){
			int clickableCount = listView.getChildCount();
			for(int i=0; i < clickableCount; i++){
				View child = listView.getChildAt(i);
                if (isTouchInside(event, child)) {
                    if(listView.onItemClickListener != null){
                        listView.onItemClickListener.onItemClick(listView, child, listView.leftViewIndex + 1 + i, listView.adapter.getItemId(listView.leftViewIndex + 1 + i));
                        itemSelected = true;
                    }

                    if(listView.onItemSelectedListener != null){
                        listView.onItemSelectedListener.onItemSelected(listView, child, listView.leftViewIndex + 1 + i, listView.adapter.getItemId(listView.leftViewIndex + 1 + i));
                        itemSelected = true;
                    }
                    break;
                }
			}
		}
		return itemSelected;
	}

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Highlights are cleared as the finger lifts, and returning false leaves item callbacks to
        // onSingleTapConfirmed.
        for (int i = 0; i < listView.getChildCount(); i++) {
            final View child = listView.getChildAt(i);
            child.setPressed(false);
        }
        return false;
    }
}
