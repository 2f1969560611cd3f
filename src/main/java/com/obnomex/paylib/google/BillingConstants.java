package com.obnomex.paylib.google;

/**
 * Constants of the Google Play billing services.
 */
public final class BillingConstants {
	/**
	 * Version of the market billing API (v2) sent with each request.
	 */
	public static int API_VERSION = 2;
	/**
	 * Google Play's static test product, bought in test mode instead of the real SKU.
	 */
	public static String testProductId = "android.test.purchased";

	private BillingConstants() {
	}
}
