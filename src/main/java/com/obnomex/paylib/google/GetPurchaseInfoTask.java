/*
 * Sends GET_PURCHASE_INFORMATION for the given notification ids over the shared market binder,
 * building the request and checking the reply through the BillingRequest base.
 */
package com.obnomex.paylib.google;

import android.os.Bundle;
import android.os.RemoteException;

import java.security.SecureRandom;

/**
 * Asks the market for the purchase data behind these notification ids; it arrives as a
 * PURCHASE_STATE_CHANGED broadcast.
 */
final class GetPurchaseInfoTask extends BillingRequest {
	private static final SecureRandom random = new SecureRandom();
	private final String[] notifyIds;

	GetPurchaseInfoTask(final GoogleBillingService service, final int startId, final String[] notifyIds) {
		super(service, startId);
		this.notifyIds = notifyIds;
	}

	@Override
	protected long sendRequest() throws RemoteException {
		final Bundle request = createRequestBundle("GET_PURCHASE_INFORMATION");
		// A fresh SecureRandom nonce goes with every request alongside the ids.
		request.putLong("NONCE", random.nextLong());
		request.putStringArray("NOTIFY_IDS", notifyIds);
		final Bundle response = GoogleBillingService.billingService.sendBillingRequest(request);
		checkResponseCode(response);
		// The market's request id, or -1 when the response has no REQUEST_ID.
		return response.getLong("REQUEST_ID", -1);
	}
}
