/*
 * Consumes one purchase by its token on a background thread and returns true only when the service
 * answers 0; any exception yields false. GoogleBillingProvider runs it after an accepted
 * consumable or test-mode purchase, and nothing reads the result because onPostExecute is empty.
 */
package com.obnomex.paylib.billing;

import android.os.AsyncTask;

/**
 * task to consume an item once the purchase completed
 */
public final class ConsumePurchaseTask extends AsyncTask<Object, Object, Object> {
	final GoogleBillingProvider owner;
	
	protected String purchaseToken;
	
	protected ConsumePurchaseTask(GoogleBillingProvider owner, String purchaseToken) {
		this.owner = owner;
	
		this.purchaseToken = purchaseToken;
	}
	
	// consume an in app item
	private Boolean consumePurchase() {
		try {
			int response = this.owner.billingService.consumePurchase(3, this.owner.context.getPackageName(), purchaseToken);
			
			if(response == 0) {
				return true;
			}

		} catch(Throwable e) {
		}
		return false;
	}
	
	@Override
	protected Object doInBackground(Object... v) {
		return consumePurchase();
	}
	
	@Override
	protected void onPostExecute(Object feedback) {
	}
}
