/*
 * Relays billing work between the app and the market billing service over a bound connection. A
 * BillingRequest runs at once when billingService is set; otherwise it waits in pendingRequests
 * while a bind starts, and onServiceConnected drains that queue in order. Requests that get a
 * non-negative id are kept in sentRequests until a RESPONSE_CODE intent with that id arrives.
 * onStartCommand chooses the work by intent action: confirm notifications, fetch purchase
 * information, or handle a purchase state change. The three static fields are shared by every
 * instance and by BillingRequest.
 */
package com.obnomex.paylib.google;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IMarketBillingService;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class GoogleBillingService extends Service implements ServiceConnection {
	/**
	 * Null means not connected. It is set on connect and cleared on disconnect or by
	 * BillingRequest.onRemoteError after a RemoteException.
	 */
	static IMarketBillingService billingService;
	/**
	 * FIFO of requests waiting for a connection. onServiceConnected drains it from the head.
	 */
	static LinkedList<BillingRequest> pendingRequests = new LinkedList<BillingRequest>();
	/**
	 * Keyed by the id that sendRequest returns. Requests that return a negative id are never
	 * stored here.
	 */
	static HashMap<Long, BillingRequest> sentRequests = new HashMap<Long, BillingRequest>();

	/**
	 * Invokes application-defined billing handler callbacks.
	 * 
	 * @param methodName
	 *            the method to invoke
	 * @param args
	 *            the method arguments
	 */
	private void invokeAppHook(final String methodName, final Object[] args) {
		// Looks up a public method with three String parameters on the Application subclass. A
		// missing method or one that throws is silently ignored, so the hook is optional. Both
		// callers pass productId, developerPayload and orderId in that order.
		try {
			getApplication().getClass()
					.getMethod(methodName, new Class[] { String.class, String.class, String.class }).invoke(getApplication(),
							args);
		} catch (SecurityException ex) {
		} catch (NoSuchMethodException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
	}

	/**
	 * Confirms delivery of the notifications.
	 * 
	 * @param startId
	 *            the start id associated with the service
	 * @param notifyIds
	 *            the array of notification ids
	 * @return {@code true} if the request was successfully scheduled, {@code false} otherwise
	 */
	private boolean confirmNotifications(final int startId, final String[] notifyIds) {
		return new ConfirmNotificationTask(this, startId, notifyIds).scheduleRequest();
	}

	final boolean bindBillingService() {
		try {
			// Uses the application context with this service as the connection. A false result
			// means binding could not start; on success onServiceConnected runs later.
			return getApplicationContext().bindService(new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"), this,
					Context.BIND_AUTO_CREATE);
		} catch (SecurityException ex) {
			return false;
		}
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	@Override
	public void onServiceConnected(final ComponentName name, final IBinder service) {
		billingService = IMarketBillingService.Stub.asInterface(service);
		int maxStartId = -1;

		// peek comes before remove, so a request that fails stays at the head. The loop then
		// rebinds and returns, leaving the queue intact and skipping stopSelf.
		for (;;) {
			final BillingRequest request = pendingRequests.peek();
			if (request == null) {
				break;
			}
			if (request.execute()) {
				pendingRequests.remove();
				if (maxStartId < request.getStartId()) {
					maxStartId = request.getStartId();
				}
			} else {
				bindBillingService();
				return;
			}
		}
		// stopSelf(int) stops only if this is the latest start id. For example, with executed
		// start ids 2 and 5 it calls stopSelf(5), and a later start with id 6 keeps the service
		// running.
		if (maxStartId >= 0) {
			stopSelf(maxStartId);
		}
	}

	@Override
	public void onServiceDisconnected(final ComponentName name) {
		billingService = null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			final String action = intent.getAction();
			if ("com.obnomex.action.CONFIRM_NOTIFICATION".equals(action)) {
				final String[] notifyIds = intent.getStringArrayExtra("notification_id");
				confirmNotifications(startId, notifyIds);
			} else if ("com.obnomex.action.GET_PURCHASE_INFORMATION".equals(action)) {
				final String notifyId = intent.getStringExtra("notification_id");
				final GetPurchaseInfoTask task = new GetPurchaseInfoTask(this, startId, new String[] { notifyId });
				task.scheduleRequest();
			} else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
				final String signedData = intent.getStringExtra("inapp_signed_data");
				final String signature = intent.getStringExtra("inapp_signature");
				final List<PurchaseInfo> purchases = SignedDataParser.parse(signedData, signature);
				if (purchases != null) {
					final List<String> confirmations = new ArrayList<String>();
					PurchaseManager.beginUpdates(purchases.size());
					for (PurchaseInfo pi : purchases) {
						// Every purchase that has a notification id is confirmed, whatever its
						// state.
						if (pi.notificationId != null) {
							confirmations.add(pi.notificationId);
						}
						if (pi.state == PurchaseState.PURCHASED) {
							PurchaseManager.postPurchaseUpdate(pi.state, pi.productId, pi.orderId, pi.purchaseTime, pi.developerPayload);
						}
						else if (pi.state == PurchaseState.REFUNDED) {
							invokeAppHook("payLibRefundResult", new Object[] { pi.productId, pi.developerPayload, pi.orderId });
						}
						else if (pi.state == PurchaseState.CANCELED) {
							invokeAppHook("payLibCancelResult", new Object[] { pi.productId, pi.developerPayload, pi.orderId });
						}
					}

					if (!confirmations.isEmpty()) {
						final String[] notifyIds = confirmations.toArray(new String[confirmations.size()]);
						confirmNotifications(startId, notifyIds);
					}
					// Valid data returns here, so onPurchaseDataInvalid runs only when the parser
					// returned null.
					return Service.START_NOT_STICKY;
				}
				PurchaseManager.onPurchaseDataInvalid();

			} else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
				// A missing request id defaults to -1, and a missing response code maps to
				// RESULT_ERROR.
				final long request = intent.getLongExtra("request_id", -1);
				final int responseCodeIndex = intent.getIntExtra("response_code",
						ResponseCode.RESULT_ERROR.ordinal());
				final ResponseCode responseCode = ResponseCode.fromOrdinal(responseCodeIndex);
				final BillingRequest r = sentRequests.get(request);
				// Drops the entry so a given request id is matched at most once.
				sentRequests.remove(request);
			}
		}
		return Service.START_NOT_STICKY;
	}
}
