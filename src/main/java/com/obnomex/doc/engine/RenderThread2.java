/*
 * Render loop that draws frames onto the engine's surface until shutdown. Each pass copies the
 * engine's viewport state into this thread's own state, then acts on its mode. SCALING, SCROLLING,
 * ANIMATING and DRAGGING each draw the current page and any neighbour within three indices that
 * meets the view, and IDLE waits. After a pass the loop sleeps out the rest of the frame interval.
 * signal ends an IDLE wait, and shutdown ends the loop once the current pass finishes.
 */
package com.obnomex.doc.engine;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;

final class RenderThread2 extends Thread {
	/**
	 * frameStartTime and frameTime are set on each pass; frameTime ends up as the sleep length.
	 */
	private long frameStartTime,
		frameInterval,
		frameTime;
	private DocViewEngine view;
	private ViewportState state;
	/**
	 * Volatile because shutdown clears it from another thread while run tests it at the end of
	 * each pass.
	 */
	private volatile boolean running = true;
	// Set by signal and shutdown, so a signal sent while the thread is not waiting is kept.
	private boolean signalled;

	public RenderThread2(DocViewEngine view, int priority) {
		// A separate ViewportState, refreshed from the engine's state at the start of every pass,
		// so drawing reads a copy.
		state = view.createState();
		this.view = view;
		frameInterval = view.getConfig().frameIntervalMs;
		setPriority(priority);
	}

	/**
	 * signal and shutdown notify on this same monitor. A signal sent while the thread was not
	 * waiting ends the next wait at once.
	 */
	private synchronized void waitForSignal() throws InterruptedException {
		if (!signalled)
			wait();
		signalled = false;
	}

    public final synchronized void signal() {
    	signalled = true;
    	this.notify();
    }

    public final synchronized void shutdown() {
    	running = false;
    	signalled = true;
		this.notify();
    }

	@Override public final void run() {
		do {
			Canvas lockedCanvas = null;
			try {
				frameStartTime = System.currentTimeMillis();
				view.setState(state);
				// Copy of the view rect; neighbouring pages are intersected with it to decide
				// whether they are drawn.
				RectF redrawRect = new RectF(state.getViewRect());
				switch (state.getState()) {
				default:
					break;
				// IDLE draws no frame and blocks until signalled.
				case ViewportState.IDLE:
					try {
						waitForSignal();
					} catch (InterruptedException e) {
					}
					break; 
				case ViewportState.SCALING:
					// lockedCanvas keeps the locked canvas so the catch block can still post it if
					// drawing throws.
					Canvas canvas0 = lockedCanvas = view.lockCanvas();
					canvas0.drawColor(Color.DKGRAY);
					DocumentRenderer doc0 = view.getDocument();
					PdfPage currentPage0 = state.getCurrentPage();
					currentPage0.updateViewRect(state);
					currentPage0.drawPage(canvas0, state);
					// i from 1 to 3 checks three pages after and three before the current one,
					// skipping indices outside 0 to countPages - 1.
					for (int i = 1; i < 4; i++) {
						if (state.getPageIndex() + i < doc0.countPages()) {
							PdfPage nextPage = state.getPage(state.getPageIndex() + i);
							RectF sourceRect = nextPage.updateViewRect(state);
							if (RectF.intersects(sourceRect, redrawRect)) nextPage.drawPage(canvas0, state);
						}
						if (state.getPageIndex() - i >= 0) {
							PdfPage prevPage = state.getPage(state.getPageIndex() - i);
							RectF destRect = prevPage.updateViewRect(state);
							if (RectF.intersects(destRect, redrawRect)) prevPage.drawPage(canvas0, state);
						}
					}
					// Cleared before posting, so if postCanvas throws, the catch block does not
					// post the same canvas again.
					lockedCanvas = null;
					view.postCanvas(canvas0);
					break;
				case ViewportState.SCROLLING:
				case ViewportState.ANIMATING:
					Canvas canvas1 = lockedCanvas = view.lockCanvas();
					canvas1.drawColor(Color.DKGRAY);
					DocumentRenderer doc1 = view.getDocument();
					PdfPage currentPage1 = state.getCurrentPage();
					currentPage1.updateViewRect(state);
					currentPage1.drawPage(canvas1, state);
					for (int i = 1; i < 4; i++) {
						if (state.getPageIndex() + i < doc1.countPages()) {
							PdfPage nextPage = state.getPage(state.getPageIndex() + i);
							RectF sourceRect = nextPage.updateViewRect(state);
							if (RectF.intersects(sourceRect, redrawRect)) nextPage.drawPage(canvas1, state);
						}
						if (state.getPageIndex() - i >= 0) {
							PdfPage prevPage = state.getPage(state.getPageIndex() - i);
							RectF destRect = prevPage.updateViewRect(state);
							if (RectF.intersects(destRect, redrawRect)) prevPage.drawPage(canvas1, state);
						}
					}
					lockedCanvas = null;
					view.postCanvas(canvas1);
					break;
				// Only DRAGGING checks for a document. After drawing, it syncs the engine with this
				// state and requests tiles for the current page.
				case ViewportState.DRAGGING:
					DocumentRenderer doc = view.getDocument();
					if (doc == null) {
						// With no document nothing is drawn, but the engine is still synced with
						// this state.
						view.removeState(state);
						break;
					}
					Canvas canvas = lockedCanvas = view.lockCanvas();
					canvas.drawColor(Color.DKGRAY);
					PdfPage currentPage = state.getCurrentPage();
					currentPage.updateViewRect(state);
					currentPage.drawPage(canvas, state);
					for (int i = 1; i < 4; i++) {
						if (state.getPageIndex() + i < doc.countPages()) {
							PdfPage nextPage = state.getPage(state.getPageIndex() + i);
							RectF sourceRect = nextPage.updateViewRect(state);
							if (RectF.intersects(sourceRect, redrawRect)) nextPage.drawPage(canvas, state);
						}
						if (state.getPageIndex() - i >= 0) {
							PdfPage prevPage = state.getPage(state.getPageIndex() - i);
							RectF destRect = prevPage.updateViewRect(state);
							if (RectF.intersects(destRect, redrawRect)) prevPage.drawPage(canvas, state);
						}
					}
					lockedCanvas = null;
					view.postCanvas(canvas);
					view.removeState(state);
					doc.getTilePool().prioritize(state.getCurrentPage(), state);
					break;
				}
				// The sleep is the rest of the interval and at least 1 ms: with a 33 ms interval,
				// a 10 ms frame sleeps 23 ms and a 40 ms frame sleeps 1 ms.
				frameTime = System.currentTimeMillis() - frameStartTime;
				if (frameTime < frameInterval) {
					frameTime = frameInterval - frameTime;
				} else {
					frameTime = 1;
				}
			} catch (Throwable t) {
				// Any failure sets IDLE, so the next pass waits for a signal instead of failing
				// every frame. continue skips the sleep.
				try {
					if (lockedCanvas != null) view.postCanvas(lockedCanvas);
				} catch (Throwable tx) {
				}
				try {
					view.resetState();
					continue;
				} catch (Throwable tx) {
					continue;
				}
			}
			try {
				Thread.sleep(frameTime);
			} catch (Throwable tx) {
			}
		} while (running);
	}

}
