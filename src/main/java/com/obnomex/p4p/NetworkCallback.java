/*
 * Sync polling policy that records each outcome in AppSession.enabled and returns -1 after success
 * and 10000 after failure.
 */
package com.obnomex.p4p;

import com.obnomex.util.RetryPolicy;

final class NetworkCallback implements RetryPolicy {
	
	@Override
	public int getDelay(boolean success) {
		AppSession.enabled.set(success);
		return success ? -1 : 10000;
	}
}
