/*
 * Stand-in for Android Market's billing v2 service (bound with the action
 * com.android.vending.billing.MarketBillingService.BIND; Google has shut the real one down).
 * Billing is not rebuilt: every purchase request ends unpaid (it has no payment screen, so each
 * one answers "user canceled"; a SKU off InAppBillingStandIn's price list is unavailable), and it
 * owns no purchase unless a test's own call to addPurchase adds one, with the signed data and
 * signature the test made. Those are what it sends back, as PURCHASE_STATE_CHANGED broadcasts to
 * the app, on a purchase information or restore request. It makes no key and signs nothing.
 */
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MarketBillingStandIn extends Service {
	/** v2 response codes, by their ordinal. */
	static final int RESULT_OK = 0, RESULT_USER_CANCELED = 1, RESULT_ITEM_UNAVAILABLE = 4, RESULT_DEVELOPER_ERROR = 5;

	/** Owned purchases: { signed data, signature }. */
	private static final List<String[]> owned = new ArrayList<String[]>();
	private static long nextRequestId = 1;

	public static synchronized void addPurchase(String signedData, String signature) {
		owned.add(new String[] { signedData, signature });
	}

	public static synchronized void clearPurchases() {
		owned.clear();
	}

	/** Whether the signed data holds an order with one of the notification ids (all when null). */
	static boolean hasNotification(String signedData, String[] notifyIds) {
		if (notifyIds == null)
			return true;
		try {
			JSONArray orders = new JSONObject(signedData).optJSONArray("orders");
			for (int i = 0; orders != null && i < orders.length(); i++)
				for (String id : notifyIds)
					if (id != null && id.equals(orders.getJSONObject(i).optString("notificationId")))
						return true;
		} catch (Exception e) {
		}
		return false;
	}

	/** Sends the owned purchases with the notification ids (all when null) to the app. */
	private void sendPurchases(String packageName, String[] notifyIds) {
		List<String[]> found = new ArrayList<String[]>();
		synchronized (MarketBillingStandIn.class) {
			for (String[] p : owned)
				if (hasNotification(p[0], notifyIds))
					found.add(p);
		}
		for (String[] p : found) {
			Intent intent = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED");
			intent.setPackage(packageName);
			intent.putExtra("inapp_signed_data", p[0]);
			intent.putExtra("inapp_signature", p[1]);
			sendBroadcast(intent);
		}
	}

	private final IMarketBillingService.Stub binder = new IMarketBillingService.Stub() {
		@Override
		public Bundle sendBillingRequest(Bundle request) {
			String method = request.getString("BILLING_REQUEST");
			String packageName = request.getString("PACKAGE_NAME");
			Bundle reply = new Bundle();
			int code = RESULT_OK;
			if ("REQUEST_PURCHASE".equals(method)) {
				String sku = request.getString("ITEM_ID");
				code = InAppBillingStandIn.findPrice(sku) == null ? RESULT_ITEM_UNAVAILABLE : RESULT_USER_CANCELED;
			} else if ("GET_PURCHASE_INFORMATION".equals(method)) {
				sendPurchases(packageName, request.getStringArray("NOTIFY_IDS"));
			} else if ("RESTORE_TRANSACTIONS".equals(method)) {
				sendPurchases(packageName, null);
			} else if (!"CHECK_BILLING_SUPPORTED".equals(method) && !"CONFIRM_NOTIFICATIONS".equals(method)) {
				code = RESULT_DEVELOPER_ERROR;
			}
			reply.putInt("RESPONSE_CODE", code);
			synchronized (MarketBillingStandIn.class) {
				reply.putLong("REQUEST_ID", nextRequestId++);
			}
			return reply;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
