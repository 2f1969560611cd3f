package com.obnomex.doc.engine;

final class DelayedRedrawTask implements Runnable {
	final DocViewEngine view;
	DelayedRedrawTask(DocViewEngine docViewEngine) {
		this.view = docViewEngine;
	}

	/**
	 * DRAGGING makes the render thread draw one frame and request tiles. Errors are ignored.
	 */
	@Override final public void run() {
		try {
			view.state.state = ViewportState.DRAGGING;
			view.renderThread.signal();
		} catch (Throwable t) {
		}
	}
	
}
