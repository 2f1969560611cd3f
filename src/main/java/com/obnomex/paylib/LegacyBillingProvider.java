package com.obnomex.paylib;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IMarketBillingService;
import com.obnomex.paylib.google.BillingConstants;
import com.obnomex.paylib.google.PurchaseCallback;
import com.obnomex.paylib.google.PurchaseManager;
import com.obnomex.paylib.google.ResponseCode;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * billing provider using the market billing service (v2). Purchases and restores are requested
 * here; their results arrive as market broadcasts, which GoogleBillingService hands to the
 * PurchaseCallback set here.
 */
final class LegacyBillingProvider extends PayLib implements ServiceConnection {
	private static final SecureRandom random = new SecureRandom();

	private IMarketBillingService marketService;

	LegacyBillingProvider(final Context context) {
		super(context);
		this.context.bindService(new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"), this, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onServiceConnected(final ComponentName name, final IBinder service) {
		marketService = IMarketBillingService.Stub.asInterface(service);
	}

	@Override
	public void onServiceDisconnected(final ComponentName name) {
		marketService = null;
	}

	private Bundle sendRequest(final String method, final Bundle request) throws Exception {
		request.putString("BILLING_REQUEST", method);
		request.putInt("API_VERSION", BillingConstants.API_VERSION);
		request.putString("PACKAGE_NAME", context.getPackageName());
		return marketService.sendBillingRequest(request);
	}

	private static boolean isOk(final Bundle response) {
		return ResponseCode.fromOrdinal(response.getInt("RESPONSE_CODE", ResponseCode.RESULT_ERROR.ordinal())) == ResponseCode.RESULT_OK;
	}

	/**
	 * Returns the developer payload, or null when the market is not connected or refused the
	 * request (the listener is then told the product was not purchased).
	 */
	@Override
	public String startPurchase(final Activity activity, final PurchaseListener listener, final Purchase purchase, final Object variableData) {
		if (marketService == null)
			return null;

		final PurchaseCallback callback = new PurchaseCallback(listener, null, variableData, purchase.getTitle(), purchase);
		PurchaseManager.callback = callback;
		try {
			final String developerPayload = purchase.getTitle() + "-" + System.currentTimeMillis();
			final Bundle request = new Bundle();
			request.putString("ITEM_ID", purchase.getTitle());
			request.putString("DEVELOPER_PAYLOAD", developerPayload);
			final Bundle response = sendRequest("REQUEST_PURCHASE", request);
			if (isOk(response)) {
				final PendingIntent pendingIntent = response.getParcelable("PURCHASE_INTENT");
				activity.startIntentSender(pendingIntent.getIntentSender(), new Intent(), 0, 0, 0);
				return developerPayload;
			}
		} catch (final Throwable e) {
		}
		callback.notifyResult();
		return null;
	}

	@Override
	public void dispose() {
		context.unbindService(this);
	}

	/**
	 * The market service has no product query, so no product is listed.
	 */
	@Override
	public void loadProducts(final ProductsListener callback, final List<String> productList) {
		callback.onProductsLoaded(new ArrayList<Purchase>());
	}

	/**
	 * Asks the market to send every owned purchase again; each reaches callback.onReceipt.
	 */
	@Override
	public boolean handleCallback(final PayCallback callback, final Object variableData) {
		if (marketService == null)
			return false;

		PurchaseManager.callback = new PurchaseCallback(null, callback, variableData, null, null);
		try {
			final Bundle request = new Bundle();
			request.putLong("NONCE", random.nextLong());
			callback.onRestored(isOk(sendRequest("RESTORE_TRANSACTIONS", request)));
			return true;
		} catch (final Throwable e) {
			return false;
		}
	}
}
