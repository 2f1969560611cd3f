package com.obnomex.doc.engine;

final class DelayedRedrawTask implements Runnable {
	final DocViewEngine view;
	DelayedRedrawTask(DocViewEngine docViewEngine) {
		this.view = docViewEngine;
	}

	/**
	 * State 1 makes the render thread draw one frame and request tiles. Errors are ignored.
	 */
	@Override final public void run() {
		try {
			view.state.state = 1;
			view.renderThread.signal();
		} catch (Throwable t) {
		}
	}
	
}
