/*
 * Thread that hands its list to App.sendDownloadReports when started, so the reports run off the
 * caller's thread.
 */
package com.obnomex.p4p;

import java.util.List;

final class ListTaskThread extends Thread {
	private final List items;
	final App app;
	
	ListTaskThread(App app, List items) {
		this.app = app;
		this.items = items;
	}
	
	@Override
	public void run() {
		app.sendDownloadReports(items);
	}
}
