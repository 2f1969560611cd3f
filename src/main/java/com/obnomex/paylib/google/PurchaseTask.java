/*
 * Delivers one purchase update to PurchaseManager.callback while holding the PurchaseManager class
 * lock. After delivery it decrements the shared pendingCount and calls finishUpdates when the
 * count reaches zero. When no callback is set, nothing is delivered and the count is left
 * unchanged.
 */
package com.obnomex.paylib.google;

final class PurchaseTask implements Runnable {
	
	private final String productId;
	private final PurchaseState state;	
	private final String signedData;
	private final String signature;
	private final long timestamp;

	PurchaseTask(final String productId, final PurchaseState state, final String signedData, final String signature, final long timestamp) {
		this.productId = productId;
		this.state = state;
		this.signedData = signedData;
		this.signature = signature;
		this.timestamp = timestamp;
	}

	@Override
    public final void run() {
        // Holding the class lock makes the decrement and the zero check one step for every task
        // that locks on PurchaseManager.class.
        synchronized (PurchaseManager.class) {
        	if (PurchaseManager.callback != null) {
	        	PurchaseManager.callback.onPurchaseUpdate(this.state, this.productId, this.signature, this.signedData);
	        	PurchaseManager.pendingCount--;
	        	if (PurchaseManager.pendingCount == 0) {
	        		PurchaseManager.finishUpdates();
	        	}
        	}
        }
    }
}
