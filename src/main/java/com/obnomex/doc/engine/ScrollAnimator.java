/*
 * Timed animation that moves the viewport to another page, interpolating view origin and scale
 * together. startAnimation picks the end scale from the zoom mode, recomputes the scrollable
 * bounds, fixes the start point and offset, and switches the engine's page index to the target
 * straight away. onUpdate applies the progress to origin and scale, and onEnd sets the end scale
 * and resumes drawing.
 */
package com.obnomex.doc.engine;

import android.graphics.PointF;
import android.graphics.Rect;
import android.view.animation.Interpolator;

final class ScrollAnimator extends TimedAnimation {
	final DocViewEngine view;
	private int startX,
		startY,
		targetX,
		targetY;
	private float deltaX,
		deltaY,
		startScale,
		scaleDelta,
		endScale;
	private PdfPage targetPage;
	
	public ScrollAnimator(DocViewEngine view, float duration, Interpolator interpolator) {
      	super(duration, interpolator);
		this.view = view;
    }

	@Override protected final void onEnd() {
		// resume asks the state for a redraw and wakes the render thread.
		view.state.scale = endScale;
		view.resume();
	}

	@Override public final void onUpdate(float progress) {
		// The origin moves linearly with progress: deltaX 300 at progress 0.5 gives an offset of
		// 150.
		int offsX = Math.round(deltaX*progress);
		int offsY = Math.round(deltaY*progress);
		view.state.setViewOrigin(startX+offsX, startY+offsY);
		view.state.scale = startScale + scaleDelta*progress;
	}

	final void startAnimation(PdfPage currentPage, PdfPage targetPage, int autoZoomMode) {
		startScale = view.state.getScale();
		// VIEW_AS_IS takes the target page's scale, SPREAD_MODE its scale ratio, and any other mode
		// keeps the current scale.
		switch (autoZoomMode) {
		case ViewportState.VIEW_AS_IS:
			endScale = targetPage.getScale();
			break;
		case ViewportState.SPREAD_MODE:
			endScale = targetPage.getScaleRatio();
			break;
		default:
			endScale = startScale;
			break;
		}
		scaleDelta = endScale - startScale;
		this.targetPage = targetPage;
		Rect currentView = view.state.getViewRect();
		Rect targetView = this.targetPage.getBounds(); 
		// The vertical extent comes from the target page scaled by endScale; left and right are
		// replaced on the next two lines.
		Rect scaledArea = new Rect(Math.round(view.state.pageBounds.left*endScale), Math.round(targetView.top*endScale), Math.round(view.state.pageBounds.right*endScale), Math.round(targetView.bottom*endScale));
		// These edges let the first and last page centres reach the middle of the view: a
		// first-page centre at 600 with a 1000-wide view gives left 100.
		scaledArea.left = Math.round(view.state.getPage(0).scaleScaledCenter(endScale).x - (view.state.viewRect.width() >> 1));
		scaledArea.right = Math.round(view.state.getPage(view.pages.length-1).scaleScaledCenterAlt(endScale).x + (view.state.viewRect.width() >> 1));
		view.state.computeBounds(scaledArea, true, false);
		switch(autoZoomMode) {
		case ViewportState.SPREAD_MODE:
		case ViewportState.SPREAD_MODE_SCROLLING:
			// In the spread modes a target narrower than the view is centred. Forward moves use
			// scaleScaledCenter and backward moves use scaleScaledCenterAlt.
			if (targetPage.getRoundedViewRect().width() <= currentView.width()) {
				if (currentPage.getPageIndex() < targetPage.getPageIndex()) {
					PointF centerScaled = this.targetPage.scaleScaledCenter(endScale);
					startX = currentView.left;
					startY = currentView.top;
					// Only x moves. The view slides until its centre meets the target's centre, so
					// a centre of 2500 against a view centre of 1500 gives deltaX 1000.
					deltaX = centerScaled.x - currentView.exactCenterX();
					deltaY = 0f;
					targetX = Math.round(startX + deltaX);
					targetY = Math.round(startY + deltaY);
					break;
				}
				PointF centerScaled = this.targetPage.scaleScaledCenterAlt(endScale);
				startX = currentView.left;
				startY = currentView.top;
				deltaX = centerScaled.x - currentView.exactCenterX();
				deltaY = 0f;
				targetX = Math.round(startX + deltaX);
				targetY = Math.round(startY + deltaY);
				break;
			}
			// page wider than the view: fall through and align to its edge
		case ViewportState.VIEW_AS_IS:
		case ViewportState.FIT_SCROLLING:
			// Moving forward aligns the view's left edge with the target's left edge; moving back
			// aligns their right edges, so target right 4000 and view width 1000 give targetX
			// 3000.
			if (currentPage.getPageIndex() < targetPage.getPageIndex()) {
				startX = currentView.left;
				startY = currentView.top;
				targetX = this.targetPage.getRoundedViewRect().left;
				targetY = startY;
				deltaX = targetX-startX;
				deltaY = 0f;
			} else {
				startX = currentView.left;
				startY = currentView.top;
				targetX = this.targetPage.getRoundedViewRect().right - currentView.width();
				targetY = startY;
				deltaX = targetX-startX;
				deltaY = 0f;
			}
			break;
		default:
			break;
		}
		// The page index changes when the animation starts, not when it ends.
		view.state.setPageIndex(this.targetPage.getPageIndex());
	}

	@Override
	public final boolean isActive() {
		return true;
	}

}
