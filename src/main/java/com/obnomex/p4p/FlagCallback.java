/*
 * Receives CheckTask's result: true only when activation succeeded and reported ok.
 */
package com.obnomex.p4p;

public interface FlagCallback {
	
	public void onChecked(boolean result);
}
