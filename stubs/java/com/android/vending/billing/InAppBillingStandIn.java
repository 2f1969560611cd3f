/*
 * Stand-in for Google Play's In-app Billing v3 service (bound with the action
 * com.android.vending.billing.InAppBillingService.BIND). Billing is not rebuilt: it lists the
 * requested products that are on its small price list, every purchase ends unpaid (it has no
 * payment screen, so each buy request answers "user canceled"), and it owns no purchase unless a
 * test's own call to addPurchase adds one. It makes no key and signs nothing.
 */
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingStandIn extends Service {
	static final int RESULT_OK = 0, RESULT_USER_CANCELED = 1, RESULT_BILLING_UNAVAILABLE = 3, RESULT_ITEM_UNAVAILABLE = 4,
			RESULT_ERROR = 6, RESULT_ITEM_ALREADY_OWNED = 7, RESULT_ITEM_NOT_OWNED = 8;

	/** The price list: sku, price text, price in micros, currency, title. */
	static final String[][] PRICES = {
			{ "abo_week", "4,99 zł", "4990000", "PLN", "E-paper 7 days" },
			{ "abo_month", "19,99 zł", "19990000", "PLN", "E-paper 30 days" },
			{ "abo_quarter", "49,99 zł", "49990000", "PLN", "E-paper 90 days" },
			{ "abo_year", "179,99 zł", "179990000", "PLN", "E-paper 365 days" },
			{ "pl.selratec.fakt.abo.month", "19,99 zł", "19990000", "PLN", "Fakt ePaper 30 days" },
			{ "pl.selratec.fakt.abo.year", "179,99 zł", "179990000", "PLN", "Fakt ePaper 365 days" },
			{ "issue_single", "2,49 zł", "2490000", "PLN", "E-paper issue" },
			{ "android.test.purchased", "0,99 zł", "990000", "PLN", "Test product" } };

	/** Owned purchases by purchase token: { type, sku, purchase JSON, signature }. */
	private static final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();

	/** Lets a test own a purchase, with the purchase JSON and signature it made itself. */
	public static synchronized void addPurchase(String type, String purchaseJson, String signature) throws JSONException {
		JSONObject o = new JSONObject(purchaseJson);
		owned.put(o.getString("purchaseToken"), new String[] { type, o.getString("productId"), purchaseJson, signature });
	}

	public static synchronized void clearPurchases() {
		owned.clear();
	}

	static String[] findPrice(String sku) {
		for (String[] p : PRICES)
			if (p[0].equalsIgnoreCase(sku))
				return p;
		return null;
	}

	static synchronized boolean isOwned(String sku) {
		for (String[] p : owned.values())
			if (p[1].equalsIgnoreCase(sku))
				return true;
		return false;
	}

	private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			Bundle reply = new Bundle();
			ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
			if (skus == null) {
				reply.putInt("RESPONSE_CODE", RESULT_ERROR);
				return reply;
			}
			ArrayList<String> details = new ArrayList<String>();
			try {
				for (String sku : skus) {
					String[] p = findPrice(sku);
					if (p == null)
						continue;
					details.add(new JSONObject().put("productId", sku).put("type", type).put("price", p[1])
							.put("price_amount_micros", p[2]).put("price_currency_code", p[3]).put("title", p[4])
							.put("description", p[4]).toString());
				}
			} catch (JSONException e) {
				reply.putInt("RESPONSE_CODE", RESULT_ERROR);
				return reply;
			}
			reply.putInt("RESPONSE_CODE", RESULT_OK);
			reply.putStringArrayList("DETAILS_LIST", details);
			return reply;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle reply = new Bundle();
			if (findPrice(sku) == null)
				reply.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
			else if (isOwned(sku))
				reply.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
			else
				reply.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
			return reply;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
			synchronized (InAppBillingStandIn.class) {
				for (String[] p : owned.values()) {
					if (p[0].equals(type)) {
						skus.add(p[1]);
						data.add(p[2]);
						signatures.add(p[3]);
					}
				}
			}
			Bundle reply = new Bundle();
			reply.putInt("RESPONSE_CODE", RESULT_OK);
			reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
			reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return reply;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			synchronized (InAppBillingStandIn.class) {
				return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
