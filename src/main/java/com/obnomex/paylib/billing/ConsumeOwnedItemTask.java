/*
 * Consumes an owned in-app item, on a background thread, whose sku matches the first argument,
 * ignoring case. It pages through the owner's getPurchases results with a continuation token, and
 * GoogleBillingProvider.startPurchase runs it when the buy request reports the consumable product
 * as already owned.
 */
package com.obnomex.paylib.billing;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * task to consume an owned in-app item with the given sku,
 * so that a consumable product reported as already owned can be bought again
 */
public final class ConsumeOwnedItemTask extends AsyncTask<Object, Object, Object> {
	final GoogleBillingProvider owner;
	
	protected ConsumeOwnedItemTask(GoogleBillingProvider owner) {
		this.owner = owner;
	}
	
	// consume an in app item
	private Boolean consumeOwnedItem(String... sku) {
		try {
			String itemToConsume = sku[0];
			
			String continueToken = null;
			while(true) {
				Bundle items = owner.billingService.getPurchases(3, owner.context.getPackageName(), "inapp", continueToken);
				// A missing code falls back to 6, which is nonzero and so ends the search.
				int bgResponseCode = items.getInt("RESPONSE_CODE", 6);
				
				if(bgResponseCode != 0 || !items.containsKey("INAPP_PURCHASE_ITEM_LIST") 
					|| !items.containsKey("INAPP_PURCHASE_DATA_LIST") || !items.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
					break;
				}
				
				ArrayList<String> skuList = items.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				ArrayList<String> purchaseList = items.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatureList = items.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				
				// The three lists are parallel: index i links a sku to its purchase data and
				// signature.
				for(int i = 0; i < skuList.size(); ++i) {
					if(skuList.get(i).equalsIgnoreCase(itemToConsume)) {
						String purchaseData = purchaseList.get(i);
						String dataSignature = signatureList.get(i);
								
						PurchaseData purchase = new PurchaseData(owner, "inapp", purchaseData, dataSignature);
						
						int consumeStatus = owner.billingService.consumePurchase(3, owner.context.getPackageName(), purchase.token);
						// Only the first match is consumed, and the result is true only when the
						// service answers 0.
						return consumeStatus == 0;
					}
				}
				
				continueToken = items.getString("INAPP_CONTINUATION_TOKEN");
				
				// A missing or empty token means the last page was read; reaching here without a
				// match gives false.
				if(TextUtils.isEmpty(continueToken)) {
					break;
				}
			}
			
		} catch(Throwable e) {
		}
		// Exceptions, including an empty sku array at sku[0], also end here as false.
		return false;
	}
	
	@Override
	protected Object doInBackground(Object... skus) {
		// The cast holds because startPurchase passes a String[] to execute, which arrives here as
		// the varargs array itself.
		return consumeOwnedItem((String[]) skus);
	}
}
