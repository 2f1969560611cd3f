package com.obnomex.util;

/**
 * Policy that tells the poller whether and when to repeat its HEAD request.
 */
public interface RetryPolicy {
	/**
	 * Called after each HEAD request.
	 * @param serverAvailable whether the server answered the request
	 * @return positive numbers - delay in ms before the next request; zero - poll again at once; negative - stop polling
	 */
	public int getDelay(boolean serverAvailable);
}
