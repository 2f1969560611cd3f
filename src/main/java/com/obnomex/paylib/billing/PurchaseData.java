package com.obnomex.paylib.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as Google Play billing (v3) reports it: the purchase JSON and its signature.
 */
public final class PurchaseData {
	final GoogleBillingProvider owner;
	String itemType;
	String orderId;
	String sku;
	long purchaseTime;
	boolean purchased;
	String developerPayload;
	String token;

	public PurchaseData(GoogleBillingProvider owner, String itemType, String json, String signature) throws JSONException {
		this.owner = owner;
		this.itemType = itemType;

		JSONObject object = new JSONObject(json);
		this.orderId = object.optString("orderId");
		this.sku = object.optString("productId");
		this.purchaseTime = object.optLong("purchaseTime");
		// purchaseState: 0 purchased, 1 canceled, 2 refunded
		this.purchased = object.optInt("purchaseState", 1) == 0;
		this.developerPayload = object.optString("developerPayload");
		this.token = object.optString("purchaseToken");
	}
}
