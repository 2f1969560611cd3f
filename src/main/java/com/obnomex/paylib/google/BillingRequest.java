package com.obnomex.paylib.google;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * One call to the billing binder. It keeps the start id of the command that created it so the
 * service can stop itself once the call is sent.
 */
abstract class BillingRequest {

	protected long requestId;
	final GoogleBillingService service;
	private final int startId;
	
	public BillingRequest(final GoogleBillingService service, final int startId) {
		this.service = service;
		this.startId = startId;
	}

	/**
	 * A missing RESPONSE_CODE reads as 0, the Bundle.getInt default.
	 */
	protected static void checkResponseCode(final Bundle bundle) {
		final int index = bundle.getInt("RESPONSE_CODE");
		ResponseCode.fromOrdinal(index);
	}

	public final int getStartId() {
		return startId;
	}

	/**
	 * Header fields carried by every billing call.
	 */
	protected final Bundle createRequestBundle(final String method) {
		final Bundle request = new Bundle();
		request.putString("BILLING_REQUEST", method);
		request.putInt("API_VERSION", BillingConstants.API_VERSION);
		request.putString("PACKAGE_NAME", service.getPackageName());
		return request;
	}

	protected abstract long sendRequest() throws RemoteException;

	/**
	 * Drops the binder so later execute() calls return false and the request gets queued for a
	 * rebind.
	 */
	protected void onRemoteError(final RemoteException e) {
		GoogleBillingService.billingService = null;
	}

	/**
	 * Sends the request, binding to the billing service first if it is not connected.
	 * 
	 * @return {@code true} if the request was sent or queued, {@code false} if it failed to
	 *         bind to the billing service
	 */
	public final boolean scheduleRequest() {
		// Sends immediately when connected. It binds and queues only when there is no connection
		// or the send threw.
		if (!execute()) {
			if (service.bindBillingService()) {
				// Add the request to the pendingRequests queue. The request will be executed once
				// the service is connected.
				GoogleBillingService.pendingRequests.add(this);
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Executes the request if the billing service is connected.
	 * 
	 * @return true if the request was executed successfully; false otherwise
	 */
	public final boolean execute() {
		if (GoogleBillingService.billingService != null) {
			try {
				requestId = sendRequest();
				// A negative id is not tracked, yet the request still counts as executed.
				if (requestId >= 0) {
					GoogleBillingService.sentRequests.put(requestId, this);
				}
				return true;
			} catch (RemoteException e) {
				onRemoteError(e);
			}

		}
		return false;
	}
}
