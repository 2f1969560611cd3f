package com.obnomex.p4p;

import android.os.AsyncTask;

/**
 * Loads classes that must be initialised on the main thread before any background work starts.
 */
final class Preloader {

	private Preloader() {}

	/**
	 * Called from App.onCreate on the main thread. AsyncTask binds its result handler to the
	 * thread that loads the class, so it is loaded here first.
	 */
	static void init() {
		try {
			Class.forName(AsyncTask.class.getName());
		} catch (Throwable err) { /* IGNORE */ }
	}
}
