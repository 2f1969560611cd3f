/*
 * Static front for a single active billing provider: each init call disposes the current provider,
 * installs a new one and returns whether construction succeeded. Subclasses implement purchasing,
 * product loading and callback handling. This base keeps JSON options that map SKUs to suffixes,
 * and a regex that strips such suffixes.
 */
package com.obnomex.paylib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.obnomex.paylib.billing.GoogleBillingProvider;

import java.util.List;

import org.json.JSONObject;

public abstract class PayLib {
	private static PayLib instance;
	
	public static boolean init(final Context context) {
		if(instance != null) {
			instance.dispose();
			instance = null;
		}
		
		boolean success = false;
		try {
			instance = new LegacyBillingProvider(context);
			success = true;
		} catch(final Throwable e) {}
		
		return success;
	}
	
	public static boolean initWithAccount(final Context context, final String publicKey, final boolean testMode, final AccountIdProvider callback) {
		// Clears the shared listener on Purchase, so titles and keys are no longer fetched through
		// an earlier listener.
		Purchase.resultListener = null;
		
		if(instance != null) {
			instance.dispose();
			instance = null;
		}
		
		boolean success = false;
		try {
			instance = new GoogleBillingProvider(context, publicKey, testMode);
			success = true;
		} catch(final Throwable e) {}
		
		return success;
	}
	
	public static boolean checkAccount(final String uid) {
		if(instance != null) {
			final PayLib currentProvider = instance;
		}
		return false;
	}
	
	public static AccountIdProvider getLastResult() {
		return Purchase.resultListener;
	}
	
	public static boolean applySuffixes(final String jsonStr) {
		// False when there is no provider or no string; otherwise the outcome of parsing the
		// options.
		return instance == null || jsonStr == null ? false : instance.loadOptions(jsonStr);
	}
	
	public static PayLib getInstance() {
		return instance;
	}
	
	protected boolean enabled = true;
	protected JSONObject options;
	protected String suffixPattern = "\\.v[0-9]{1,3}\\b";
	public Context context;
	
	protected PayLib(final Context context) {
		this.context = context;
	}
	
	public final String stripSuffix(final String str) {
		// Removes only the first match: with the default pattern, book.v12 becomes book.
		return suffixPattern != null ? str.replaceFirst(suffixPattern, "") : str;
	}
	
	private boolean loadOptions(final String jsonStr) {
		boolean success = false;
		
		try {
			// If the string does not parse, the earlier options and pattern stay in place.
			options = new JSONObject(jsonStr);
			// The regex key is taken out so that appendSuffix and hasOption only look up the
			// remaining keys as SKUs.
			if(options.has("suffixesRegEx")) {
				suffixPattern = options.getString("suffixesRegEx");
				options.remove("suffixesRegEx");
			}
			success = true;
		} catch(final Throwable e) {}
		
		return success;
	}
	
	public abstract String startPurchase(Activity activity, PurchaseListener callback, Purchase purchase, Object variableData);
	
	public boolean onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		return false;
	}
	
	public abstract void dispose();
	
	public abstract void loadProducts(ProductsListener callback, List<String> productList);
	
	public abstract boolean handleCallback(PayCallback callback, Object variableData);
	
	public final synchronized String getAccountUid() {
		return "NULL_ACCOUNT_UID";
	}
	
	public final boolean hasOption(final String name) {
		return options != null ? options.has(name) : false;
	}
	
	public final String appendSuffix(final String sku) {
		if(options != null) {
			// With options {"book": ".v2"}, book becomes book.v2; a SKU without an entry comes
			// back unchanged.
			final String suffix = options.optString(sku, null);
			return suffix != null ? sku + suffix : sku;
		}
		return sku;
	}
}
