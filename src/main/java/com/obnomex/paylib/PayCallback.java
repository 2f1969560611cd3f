/*
 * Callbacks a billing provider uses to report receipts, subscriptions with their period, and
 * restore results.
 */
package com.obnomex.paylib;

import java.util.Date;

public interface PayCallback {
	public void onReceipt(String sku, String receipt);
	public void onSubscription(String sku, String receipt, Date start, Date end);
	public void onRestored(boolean isSubscribed);
}
