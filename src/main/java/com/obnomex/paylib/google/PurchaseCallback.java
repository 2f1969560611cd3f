/*
 * Routes one purchase result to the caller that started it. onPurchaseUpdate reports success to
 * the PurchaseListener only when the product id matches the item title, ignoring case, and the
 * state is PURCHASED; it stores the sku on the item first. When there is no listener or the ids
 * differ, the PayCallback gets a receipt instead. notifyResult reports a failed purchase.
 */
package com.obnomex.paylib.google;

import android.content.Intent;
import android.content.IntentSender;

import com.obnomex.paylib.PayCallback;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.Purchase;
import com.obnomex.paylib.PurchaseListener;

public final class PurchaseCallback {
	private static final Class[] startIntentParamTypes = new Class[] { IntentSender.class,
			Intent.class, int.class, int.class, int.class };
	private PurchaseListener listener;
	private PayCallback itemListener;
	private Object payload;
	private String itemId;
	private Purchase item;
	
	public PurchaseCallback(final PurchaseListener listener, final PayCallback itemListener, final Object payload, final String itemId, final Purchase item) {
		this.listener = listener;
		this.itemListener = itemListener;
		this.payload = payload;
		this.itemId = itemId;
		this.item = item;
	}
	
	public final void notifyResult() {
		if (listener != null) {
			listener.onPurchaseFinished(this.item, false, this.payload);
		}
	}
	
	public final void onPurchaseUpdate(final PurchaseState purchaseState, final String productId, final String developerPayload, final String sku) {
		// When listener is set, item and its title must be non-null, because getTitle is called
		// before any other check.
		if (listener != null && item.getTitle().equalsIgnoreCase(productId)) {
			item.setSku(sku);
			if (purchaseState == PurchaseState.PURCHASED) {
				listener.onPurchaseFinished(item, true, payload);
			}
		} else if (itemListener != null) {
			// Prefers the product id of PayLib's last result and uses the update's own id only
			// when there is no last result.
			itemListener.onReceipt(PayLib.getLastResult() == null ? productId : PayLib.getLastResult().getProductId(), sku);
		}
	}
}
