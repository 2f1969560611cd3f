/*
 * Stands in for SurfaceView under Robolectric so that a renderer can draw into a real ARGB bitmap
 * and a test can read the pixels back. A test calls holder.create(width, height) to allocate the
 * bitmap and fire surfaceCreated on each registered callback. After that, lockCanvas hands out a
 * canvas over that bitmap and getSurfaceFrame reports its size.
 */
package com.obnomex.doc.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * Test host's surface: Robolectric's SurfaceView has no frame and no canvas, a device's has both.
 * This one draws into a bitmap of a given size; create() tells the callbacks that it exists.
 */
@Implements(SurfaceView.class)
public class BitmapSurfaceShadow extends ShadowSurfaceView {

	/**
	 * One holder per shadowed view, returned by every getHolder call, so callbacks registered by
	 * the view's owner and the test's create call meet on the same object.
	 */
	final Holder holder = new Holder();

	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	static final class Holder implements SurfaceHolder {
		final List<Callback> callbacks = new ArrayList<Callback>();
		/**
		 * Null until create runs, so create must come before any lockCanvas or getSurfaceFrame
		 * call.
		 */
		Bitmap screen;

		void create(int width, int height) {
			screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			// Iterates over a copy, so a callback that adds or removes callbacks during
			// surfaceCreated does not disturb the loop.
			for (Callback c : new ArrayList<Callback>(callbacks))
				c.surfaceCreated(this);
		}

		@Override public void addCallback(Callback callback) { callbacks.add(callback); }
		@Override public void removeCallback(Callback callback) { callbacks.remove(callback); }
		@Override public boolean isCreating() { return false; }
		@Override public void setType(int type) { }
		@Override public void setFixedSize(int width, int height) { }
		@Override public void setSizeFromLayout() { }
		@Override public void setFormat(int format) { }
		@Override public void setKeepScreenOn(boolean screenOn) { }
		/**
		 * Each call wraps the same bitmap in a new canvas, and posting does nothing, so whatever
		 * was drawn stays in the bitmap for the test to read.
		 */
		@Override public Canvas lockCanvas() { return new Canvas(screen); }
		@Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
		@Override public void unlockCanvasAndPost(Canvas canvas) { }
		@Override public Rect getSurfaceFrame() { return new Rect(0, 0, screen.getWidth(), screen.getHeight()); }
		@Override public Surface getSurface() { return null; }
	}
}
