package com.obnomex.pushlib;

/**
 * Told the push state once the push server has confirmed it. Called on a worker thread.
 */
public interface PushStateListener {
	public void onPushStateChanged(boolean enabled);
}
