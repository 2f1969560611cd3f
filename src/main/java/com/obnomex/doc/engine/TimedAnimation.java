/*
 * Drives a value from 0 to 1 over a fixed duration through an Interpolator. start fixes the start
 * time, and each advance call passes the interpolated value to onUpdate.
 */
package com.obnomex.doc.engine;

import android.view.animation.Interpolator;

public abstract class TimedAnimation {
	private long startTime;
	private long endTime;
	private float value;
	private Interpolator interpolator;
	private float durationMs;
	
	public TimedAnimation(float durationMs, Interpolator interpolator) {
		this.durationMs = durationMs;
		this.interpolator = interpolator;
	}
	
	public final void start(long rx) {
		startTime = rx;
		endTime = rx + Math.round(durationMs);
		value = 0.f;
	}
	
	public final boolean advance(long rx) {
		long t = (int) (rx - startTime);

		float vt = 0.f;

		// Elapsed fraction: 150 ms into a 300 ms animation passes 0.5 to the interpolator.
		vt = (float) t / (float) durationMs;

		if (vt <= 1.0f) {
			value = interpolator.getInterpolation(vt);
			onUpdate(value);
		} else {
			// Past the end it reports exactly 1, calls onEnd and returns false; later calls repeat
			// this.
			value = 1.0f;
			onUpdate(value);
			onEnd();
			
			return false;
		}
		
		return true;
	}
	
	protected void onEnd() {}
	public abstract boolean isActive();
	public abstract void onUpdate(float vt);
}
