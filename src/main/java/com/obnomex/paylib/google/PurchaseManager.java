package com.obnomex.paylib.google;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands the market's purchase updates to the callback of the running purchase or restore, on
 * the UI thread, one batch at a time.
 */
public final class PurchaseManager {
	/**
	 * The running purchase or restore; dropped when its batch of updates is done.
	 */
	public static PurchaseCallback callback;
	static int pendingCount;
	private static final Handler handler = new Handler(Looper.getMainLooper());

	private PurchaseManager() {
	}

	static synchronized void beginUpdates(final int count) {
		pendingCount = count;
	}

	static void postPurchaseUpdate(final PurchaseState state, final String productId, final String orderId, final long purchaseTime,
			final String developerPayload) {
		// PurchaseTask passes developerPayload on as the payload and orderId as the sku.
		handler.post(new PurchaseTask(productId, state, orderId, developerPayload, purchaseTime));
	}

	static synchronized void finishUpdates() {
		callback = null;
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
