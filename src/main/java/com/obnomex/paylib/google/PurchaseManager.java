package com.obnomex.paylib.google;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands the market's purchase updates to the callback of the running purchase or restore, on
 * the UI thread, one batch at a time.
 */
public final class PurchaseManager {
	/**
	 * The running purchase or restore; each new one replaces it.
	 */
	public static PurchaseCallback callback;
	static int pendingCount;

	private PurchaseManager() {
	}

	static synchronized void beginUpdates(final int count) {
		pendingCount = count;
	}

	static void postPurchaseUpdate(final PurchaseState state, final String productId, final String orderId, final long purchaseTime,
			final String developerPayload) {
		// PurchaseTask passes developerPayload on as the payload and orderId as the sku.
		new Handler(Looper.getMainLooper()).post(new PurchaseTask(productId, state, orderId, developerPayload, purchaseTime));
	}

	/**
	 * The batch opened by beginUpdates is complete.
	 */
	static synchronized void finishUpdates() {
		pendingCount = 0;
	}

	/**
	 * The signed data did not verify: the running purchase is reported as not purchased.
	 */
	static synchronized void onPurchaseDataInvalid() {
		if (callback != null) {
			callback.notifyResult();
		}
	}
}
