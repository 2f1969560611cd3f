/*
 * Receives ResolveTask's PaymentsResult, which is null when the request failed.
 */
package com.obnomex.p4p;

public interface ResolveCallback {
	
	public void onResolved(PaymentsResult result);
}
