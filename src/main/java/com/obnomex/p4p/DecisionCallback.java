/*
 * Receives FetchTask's outcome: true only when registration succeeded and access was granted.
 */
package com.obnomex.p4p;

public interface DecisionCallback {
	
	public void onDecision(boolean result);
}
