/*
 * Sends a CONFIRM_NOTIFICATIONS request over the shared GoogleBillingService.billingService
 * binder, using the BillingRequest base to build the request bundle and check the response code.
 */
package com.obnomex.paylib.google;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * Tells the market that the purchase notifications with these ids have been handled.
 */
final class ConfirmNotificationTask extends BillingRequest {
	private final String[] notifyIds;

	ConfirmNotificationTask(final GoogleBillingService service, final int startId, final String[] notifyIds) {
		super(service, startId);
		this.notifyIds = notifyIds;
	}

	@Override
	protected long sendRequest() throws RemoteException {
		final Bundle request = createRequestBundle("CONFIRM_NOTIFICATIONS");
		request.putStringArray("NOTIFY_IDS", notifyIds);
		final Bundle response = GoogleBillingService.billingService.sendBillingRequest(request);
		checkResponseCode(response);
		// The market's request id, or -1 when the response carries none.
		return response.getLong("REQUEST_ID", -1);
	}
}
