package com.obnomex.paylib;

/**
 * Receives the outcome of a purchase started with PayLib.startPurchase.
 */
public interface PurchaseListener {
	public void onPurchaseFinished(Purchase product, boolean success, Object payload);
}
