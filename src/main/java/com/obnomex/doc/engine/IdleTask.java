/*
 * Runnable posted when the tile pool is empty after allocation; running it does nothing.
 */
package com.obnomex.doc.engine;

final class IdleTask implements Runnable {
	final DocViewEngine view;

	IdleTask(DocViewEngine docViewEngine) {
		this.view = docViewEngine;
	}

	@Override final public void run() {
		// intentionally empty
	}
	
}
