/*
 * Asks the app's activity to show new hello messages, passing null.
 */
package com.obnomex.p4p;

final class HelloMessagesRunnable implements Runnable {

	final App app;
	
	HelloMessagesRunnable(App app) {
		this.app = app;
	}

	@Override
	public void run() {
		
		app.getActivity().layoutShowNewHelloMessages(null);
		
	}
	
}
