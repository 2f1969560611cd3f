package com.obnomex.paylib.google;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the market's billing broadcasts and hands each to GoogleBillingService: a purchase
 * notification becomes a request for its purchase data; purchase data and response codes are
 * passed on as they are.
 */
public class BillingReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		final Intent service = new Intent(context, GoogleBillingService.class);
		if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action)) {
			service.setAction("com.obnomex.action.GET_PURCHASE_INFORMATION");
			service.putExtra("notification_id", intent.getStringExtra("notification_id"));
		} else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)
				|| "com.android.vending.billing.RESPONSE_CODE".equals(action)) {
			service.setAction(action);
			service.putExtras(intent);
		} else {
			return;
		}
		context.startService(service);
	}
}
