package com.obnomex.paylib.billing;

import com.obnomex.paylib.ProductType;
import com.obnomex.paylib.Purchase;
import com.obnomex.paylib.PurchaseListener;

/**
 * a single pending purchase, where this instance stores all relevant information needed to check for the purchase result
 *
 */
public final class PendingPurchase {
	final GoogleBillingProvider owner;
	String sku;
	PurchaseListener listener;
	Purchase product;
	Object payload;
	String itemType;
	
	protected PendingPurchase(GoogleBillingProvider owner, String sku, PurchaseListener listener, Purchase product, Object payload) {
		this.owner = owner;
		
		this.sku = sku;
		this.listener = listener;
		this.product = product;
		this.payload = payload;
		
		this.itemType = (product.getType() == ProductType.SUBSCRIPTION) ? "subs" : "inapp";
	}
}
