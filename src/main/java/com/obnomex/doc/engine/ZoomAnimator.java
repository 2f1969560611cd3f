/*
 * Timed animation that zooms the viewport to a target scale while sliding its centre to a target
 * point. startAnimation records the start scale and centre and their deltas. onUpdate interpolates
 * both, scales the page bounds into scaledBounds and centres the view rect on the interpolated
 * point, and onEnd puts the view exactly on the target.
 */
package com.obnomex.doc.engine;

import android.graphics.Rect;
import android.view.animation.Interpolator;

final class ZoomAnimator extends TimedAnimation {
	final DocViewEngine view;
	private float startCenterX, startCenterY, centerDeltaX, centerDeltaY, targetCenterX, targetCenterY, startScale, scaleDelta, endScale;
	private boolean fixedPosition;

    public ZoomAnimator(DocViewEngine view, float duration, Interpolator interpolator) {
      	super(duration, interpolator);
		this.view = view;
    }

	@Override protected final void onEnd() {
		view.state.scale = endScale;
		Rect viewRect = view.state.getViewRect();
		int x = Math.round(targetCenterX - (viewRect.width() >> 1));
		int y = Math.round(targetCenterY - (viewRect.height() >> 1));
		view.state.viewRect.offsetTo(x, y);
		view.state.recenterView();
	}

	@Override public final void onUpdate(float progress) {
		view.state.scale = startScale + scaleDelta*progress;
		
		// scaledBounds is pageBounds with every edge multiplied by the current scale: right 2000
		// at scale 1.5 becomes 3000.
		view.state.scaledBounds.set(view.state.pageBounds);
		view.state.scaledBounds.left *= view.state.scale;
		view.state.scaledBounds.top *= view.state.scale;
		view.state.scaledBounds.right *= view.state.scale;
		view.state.scaledBounds.bottom *= view.state.scale;
		float cX = startCenterX + centerDeltaX*progress;
		float cY = startCenterY + centerDeltaY*progress;
		Rect viewRect = view.state.getViewRect();
		// Half the view width is subtracted to turn a centre into a left edge: centre 800 with
		// width 1000 gives x 300.
		int x = Math.round(cX - (viewRect.width() >> 1));
		int y = Math.round(cY - (viewRect.height() >> 1));
		view.state.viewRect.offsetTo(x, y);
		view.state.recenterView();
	}

	public final void startAnimation(float endScale, float targetCenterX, float targetCenterY, boolean fixedPosition) {
		this.fixedPosition = fixedPosition;
		startScale = view.state.getScale();
		startCenterX = view.state.getViewRect().centerX();
		startCenterY = view.state.getViewRect().centerY();
		this.endScale = endScale;
		this.targetCenterX = targetCenterX;
		this.targetCenterY = targetCenterY;
        scaleDelta = ((float) this.endScale) - startScale;
        centerDeltaX = this.targetCenterX - startCenterX;
        centerDeltaY = this.targetCenterY - startCenterY;
	}

	@Override
	public final boolean isActive() {
		// Reports the fixedPosition flag given to startAnimation.
		return fixedPosition;
	}

}
