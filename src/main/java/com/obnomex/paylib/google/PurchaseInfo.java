/*
 * Immutable holder of one order read by SignedDataParser; each field is final and set once in the
 * constructor.
 */
package com.obnomex.paylib.google;

/**
 * One order out of the market's signed purchase data.
 */
final class PurchaseInfo {
	final PurchaseState state;
	/**
	 * Null when the order carried no notificationId; SignedDataParser likewise passes null for a
	 * missing developerPayload and an empty string for a missing orderId.
	 */
	final String notificationId;
	final String productId;
	final String orderId;
	final long purchaseTime;
	final String developerPayload;

	PurchaseInfo(final PurchaseState state, final String notificationId, final String productId, final String orderId, final long purchaseTime,
			final String developerPayload) {
		this.state = state;
		this.notificationId = notificationId;
		this.productId = productId;
		this.orderId = orderId;
		this.purchaseTime = purchaseTime;
		this.developerPayload = developerPayload;
	}
}
