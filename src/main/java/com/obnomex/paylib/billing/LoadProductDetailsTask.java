/*
 * Fetches product details from the billing service on a background thread and passes them to a
 * ProductsListener on the UI thread. The constructor sorts the requested skus into in-app and
 * subscription lists, adding the owner's suffix to subscriptions, and loadDetails then queries
 * each list in batches of at most 20 and turns each JSON detail line into a Purchase, stripping
 * the suffix again for subscriptions. Failed batches are skipped, so the listener can receive
 * fewer products than requested, or an empty list.
 */
package com.obnomex.paylib.billing;

import android.os.AsyncTask;
import android.os.Bundle;

import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.ProductType;
import com.obnomex.paylib.ProductsListener;
import com.obnomex.paylib.Purchase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * task used to get the details about all products requested from google
 */
public final class LoadProductDetailsTask extends AsyncTask<Object, Void, Object> {
	final GoogleBillingProvider owner;

    protected ArrayList<String> inAppSkus = new ArrayList<>();
	protected ArrayList<String> subSkus  = new ArrayList<>();

	protected ProductsListener listener;

	/**
	 * The raw list is cast unchecked, so a non-String element only fails with ClassCastException
	 * inside the loop.
	 */
	protected LoadProductDetailsTask(GoogleBillingProvider owner, List productSkus, ProductsListener listener) {
		this.owner = owner;
        
		for(String sku : (List<String>) productSkus){
			String lowsku;

			// When a last result exists, the requested sku is ignored and getAccountSku() from
			// that result is used instead.
			if (PayLib.getLastResult() == null) {
				// Lowercasing turns "Coins" into "coins" before the hasOption check.
				lowsku = sku.toLowerCase();
			} else {
				lowsku = PayLib.getLastResult().getAccountSku();
			}

			if(owner.hasOption(lowsku) ) {
				// Subscription skus are stored with the suffix, and loadDetails strips it from the
				// returned productId.
				this.subSkus.add(owner.appendSuffix(lowsku));
			}
			else
			{
				this.inAppSkus.add(lowsku);
			}
		}

		this.listener = listener;

	}

	private List<Purchase> loadDetails() {
        ArrayList<ArrayList<String>> partitionsInapps  = new ArrayList<ArrayList<String>>();
        for (int i = 0; i < inAppSkus.size(); i += 20) {
            // With 45 skus this yields [0,20), [20,40) and [40,45); the ternary caps the end at
            // the size, and the copy makes a real ArrayList for putStringArrayList.
            partitionsInapps.add(new ArrayList<String>(inAppSkus.subList(i, i + 20 > inAppSkus.size() ? inAppSkus.size() : i + 20)));
        }

		List<Purchase> products = new ArrayList<Purchase>();

		// the skus are queried in groups of at most 20
        for(ArrayList<String> inapps : partitionsInapps)
        {

            try {
                Bundle skuBundle = new Bundle();
                skuBundle.putStringArrayList("ITEM_ID_LIST", inapps);

                // Each batch is a separate blocking service call, which is why this runs in
                // doInBackground.
                Bundle skuDetails = owner.billingService.getSkuDetails(3, owner.context.getPackageName(), "inapp", skuBundle);

                // Without a default, getInt returns 0 when the key is missing, so such a reply
                // passes this check, and a null DETAILS_LIST then throws and is swallowed below.
                int response = skuDetails.getInt("RESPONSE_CODE");
                if (response != 0)
                    continue;

                // The try covers the whole batch, so one bad line, such as a missing field, drops
                // the rest of that batch.
                for (String responseLine : skuDetails.getStringArrayList("DETAILS_LIST")) {
                    JSONObject object = new JSONObject(responseLine);

                    String sku = object.getString("productId");
                    String price = object.getString("price");
                    String title = object.getString("title");
                    String description = object.getString("description");
                    String itemType = object.getString("type");

                    // Only "subs" maps to SUBSCRIPTION and every other type to ENTITLED; with a
                    // last result set, its getAccountId() replaces the sku.
                    Purchase product = new Purchase(PayLib.getLastResult() == null ? sku : PayLib.getLastResult().getAccountId(), (itemType.equals("subs")) ? ProductType.SUBSCRIPTION : ProductType.ENTITLED, false);
                    // The JSON title is passed to setDescription and the description to setLabel.
                    product.setDescription(title);
                    product.setLabel(description);
                    // A missing currency defaults to "EUR" and a missing micros amount to "0".
                    product.setPrice(price, object.optString("price_currency_code", "EUR"), object.optString("price_amount_micros", "0"));

                    products.add(product);
                }

            } catch (Throwable e) {
            }
        }

        // repeat that part for subs
        partitionsInapps.clear();
        // The batch list is reused for subscriptions after being cleared.
        for (int i = 0; i < subSkus.size(); i += 20) {
            partitionsInapps.add(new ArrayList<String>(subSkus.subList(i, i + 20 > subSkus.size() ? subSkus.size() : i + 20)));
        }

        for(ArrayList<String> subs : partitionsInapps)
        {

            try
            {
                Bundle querySkus = new Bundle();
                querySkus.putStringArrayList("ITEM_ID_LIST", subs);

                // The same query with type "subs" returns the subscription details.
                Bundle skuDetails = owner.billingService.getSkuDetails(3, owner.context.getPackageName(), "subs", querySkus);

                int response = skuDetails.getInt("RESPONSE_CODE");
                if (response != 0)
                    continue;

                for (String responseLine : skuDetails.getStringArrayList("DETAILS_LIST"))
                {
                    JSONObject object = new JSONObject(responseLine);

                    // data is returned including the suffix - remove this suffix to get the actual product sku
                    String sku = owner.stripSuffix(object.getString("productId"));

                    String price = object.getString("price");
                    String title = object.getString("title");
                    String description = object.getString("description");
                    String itemType = object.getString("type");

                    Purchase product = new Purchase( PayLib.getLastResult() == null ? sku : PayLib.getLastResult().getAccountId(), (itemType.equals("subs")) ? ProductType.SUBSCRIPTION : ProductType.ENTITLED, false);
                    product.setDescription(title);
                    product.setLabel(description);

                    product.setPrice(price, object.optString("price_currency_code", "EUR"), object.optString("price_amount_micros", "0"));

                    products.add(product);
                }

            } catch (Throwable e) {
            }
        }
		// In-app products come first, then subscriptions, each in batch order.
		return products;
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		return loadDetails();
	}
	
	@Override
	protected void onPostExecute(Object feedback) {
		// onPostExecute runs on the UI thread; exceptions thrown by the listener are swallowed.
		List<Purchase> products = (List<Purchase>) feedback;
		
		try {
			listener.onProductsLoaded(products);
		} catch(Throwable e) {
		}
	}
}
