package com.obnomex.paylib.google;

import android.text.TextUtils;

import com.obnomex.p4p.BillingConfig;
import com.obnomex.paylib.google.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks the market's signature over its purchase data and reads the orders out of it.
 */
final class SignedDataParser {
	/**
	 * The app's market public key (Base64 X.509). Empty: no signature is accepted.
	 */
	static String publicKey = "";

	private SignedDataParser() {
	}

	/**
	 * The orders of the signed data, or null when the data is missing, the signature does not
	 * verify against publicKey, or the data cannot be read.
	 */
	static List<PurchaseInfo> parse(final String signedData, final String signature) {
		if (signedData == null || TextUtils.isEmpty(signature) || !verify(signedData, signature)) {
			return null;
		}
		try {
			final JSONArray orders = new JSONObject(signedData).optJSONArray("orders");
			final List<PurchaseInfo> result = new ArrayList<PurchaseInfo>();
			for (int i = 0; orders != null && i < orders.length(); i++) {
				final JSONObject o = orders.getJSONObject(i);
				result.add(new PurchaseInfo(PurchaseState.fromOrdinal(o.getInt("purchaseState")), o.has("notificationId") ? o.getString("notificationId")
						: null, o.getString("productId"), o.optString("orderId", ""), o.getLong("purchaseTime"), o.optString("developerPayload", null)));
			}
			return result;
		} catch (final Throwable e) {
			return null;
		}
	}

	private static boolean verify(final String signedData, final String signature) {
		try {
			final PublicKey key = KeyFactory.getInstance(BillingConfig.current.keyAlgorithm).generatePublic(
					new X509EncodedKeySpec(Base64.decode(publicKey)));
			final Signature sig = Signature.getInstance(BillingConfig.current.signatureAlgorithm);
			sig.initVerify(key);
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature));
		} catch (final Throwable e) {
			return false;
		}
	}
}
