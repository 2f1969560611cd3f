/*
 * Restores owned purchases on a background thread by paging through owned in-app items and then
 * subscriptions, reporting each entry that passes owner.verifyPurchase and is marked purchased to
 * a PayCallback. Receipts go to onReceipt, subscriptions go to onSubscription with the purchase
 * time cut to the start of its day, and onRestored reports the outcome at the end. All callbacks
 * run on the background thread, and handleCallback starts a task only while restoreTask is null.
 */
package com.obnomex.paylib.billing;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.obnomex.paylib.PayCallback;
import com.obnomex.paylib.PayLib;

import java.util.ArrayList;
import java.util.Date;

/**
 * task to restore all owned in-app items and subscriptions
 */
public final class RestorePurchasesTask extends AsyncTask<Object, Object, Object> {
	final GoogleBillingProvider owner;

	protected PayCallback listener;
	protected Object payload;

	public RestorePurchasesTask(GoogleBillingProvider owner, PayCallback callback, Object payload) {
		this.owner = owner;
		
		this.listener = callback;
		this.payload = payload;
	}

	// retrieve all owned in-app items and subscriptions
	private Boolean restorePurchasesInBackground() {
		try {
			boolean success = true;
			// Records whether the in-app pass got at least one page, which decides success when
			// the subscription query fails.
			boolean pageLoaded = false;

			String continueToken = null;
			while(true) {
				Bundle items = owner.billingService.getPurchases(3, owner.context.getPackageName(), "inapp", continueToken);
				int bgResponseCode = items.getInt("RESPONSE_CODE", 6);
				
				if(bgResponseCode != 0 || !items.containsKey("INAPP_PURCHASE_ITEM_LIST") 
						|| !items.containsKey("INAPP_PURCHASE_DATA_LIST") || !items.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
					// A failed in-app query leaves success unchanged and moves on to
					// subscriptions.
					break;
				}
				
				ArrayList<String> purchaseList = items.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatureList = items.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

				for(int i = 0; i < purchaseList.size(); ++i)
				{
					String purchaseData = purchaseList.get(i);
					String dataSignature = signatureList.get(i);

					// Entries that fail verification are skipped without any callback.
					if(owner.verifyPurchase(owner.publicKey, purchaseData, dataSignature)) {
						PurchaseData purchase = new PurchaseData(owner, "inapp", purchaseData, dataSignature);

						if(purchase.purchased)
							listener.onReceipt(PayLib.getLastResult() == null ? purchase.sku : PayLib.getLastResult().getAccountId(), purchase.orderId);
					}
				}

				continueToken = items.getString("INAPP_CONTINUATION_TOKEN");
				// Set after every complete in-app page, including the last one.
				pageLoaded = true;
				if(TextUtils.isEmpty(continueToken))
					break;
			}

			// repeat same procedure for subscriptions
			continueToken = null;
			while(true) {
				Bundle items = owner.billingService.getPurchases(3, owner.context.getPackageName(), "subs", continueToken);
				int bgResponseCode = items.getInt("RESPONSE_CODE", 6);

				if(bgResponseCode != 0 || !items.containsKey("INAPP_PURCHASE_ITEM_LIST")
						|| !items.containsKey("INAPP_PURCHASE_DATA_LIST") || !items.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
					// a failed query only counts as failure if no page was loaded before
					success = pageLoaded;
					break;
				}

				ArrayList<String> purchaseList = items.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatureList = items.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

				for(int i = 0; i < purchaseList.size(); ++i)
				{
					String purchaseData = purchaseList.get(i);
					String dataSignature = signatureList.get(i);

					if(owner.verifyPurchase(owner.publicKey, purchaseData, dataSignature)) {
						PurchaseData purchase = new PurchaseData(owner, "subs", purchaseData, dataSignature);

						if(purchase.purchased) {
							// The suffix is removed so the callback receives the plain product
							// key.
							String keyname = owner.stripSuffix(purchase.sku);

							if (PayLib.getLastResult() != null) {
								PayLib.getLastResult();
							}
							// A purchase made at 15:42 is reported as 00:00 of that day, in the
							// default time zone of the provider's shared static Calendar.
							listener.onSubscription(keyname, purchase.orderId, GoogleBillingProvider.truncateToDay(new Date(purchase.purchaseTime)), null);
						}
					}
				}

				continueToken = items.getString("INAPP_CONTINUATION_TOKEN");
				if(TextUtils.isEmpty(continueToken))
					break;
				// Set only when another subscription page follows.
				pageLoaded = true;
			}

			listener.onRestored(success);
			return null;
		} catch(Throwable e) {
		}

		// Any exception, including one thrown by a callback, ends here with onRestored(false).
		listener.onRestored(false);

		return null;
	}

	@Override
	protected Object doInBackground(Object... params) {
		return restorePurchasesInBackground();
	}

	@Override
	protected void onPostExecute(Object feedback) {
		// Runs on the UI thread after the task finishes and frees the slot so handleCallback can
		// start a new restore.
		owner.restoreTask = null;
	}
}
