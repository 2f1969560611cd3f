/*
 * Thread that hands its vector to App.processPending when started, so the pending items are
 * processed off the calling thread.
 */
package com.obnomex.p4p;

import java.util.Vector;

final class VectorTaskThread extends Thread {
	private final Vector items;
	final App app;
	
	VectorTaskThread(App app, Vector items) {
		this.app = app;
		this.items = items;
	}
	
	@Override
	public void run() {
		app.processPending(items);
	}
}
