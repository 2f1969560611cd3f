/*
 * Holds one product's key, type, price and display data, filled in by setters after a product
 * query. A shared static listener can supply a title and product key when they are not yet known.
 */
package com.obnomex.paylib;

import com.obnomex.util.CurrencyParser;
import com.obnomex.util.Price;

public final class Purchase {
	static AccountIdProvider resultListener = null;
	
	protected ProductType type;
	protected String priceText = "--";
	protected String currency;
	protected String localizedPrice;
	protected double price;
	protected String productKey;
	protected boolean pending = false;
	protected String title;
	protected String description;
	protected String sku;
	protected String label;
	
	public Purchase(final String productKey, final ProductType type, final boolean autoConsume) {
		this.productKey = productKey;
		this.type = type;
	}
	
	public final String getKey() {
		String key;
		if(productKey == null) {
			if(resultListener != null)
				productKey = resultListener.getProductKey();
			key = title;
		} else
			key = productKey;
		return key;
	}
	
	public final void setLabel(final String label) {
		this.label = label;
	}
	
	public final void setPrice(final String priceText, final String currencyCode, final String priceMicros) {
		this.priceText = priceText;
		// Prefers the parsed display text. When it cannot be parsed or yields currency ---, the
		// currency code and micros are used instead, so 1990000 micros gives 1.99 and unparseable
		// micros give 0.
		final Price price = CurrencyParser.parse(this.priceText);
		if(price != null) {
			this.price = price.amount;
			localizedPrice = price.currencySymbol;
			currency = price.currencyCode;
		}
		if(price == null || currency.equals("---")) {
			currency = currencyCode;
			localizedPrice = currency;
			try {
				this.price = Double.parseDouble(priceMicros) / 1000000d;
			} catch(final Throwable e) {
				this.price = 0d;
			}
		}
	}
	
	public final void setEntitlement(final boolean isEntitled) {
		// Swaps entitled and consumable according to the flag; subscriptions never change.
		if(isEntitled)
			type = type == ProductType.ENTITLED ? ProductType.CONSUMABLE : type;
		else
			type = type == ProductType.CONSUMABLE ? ProductType.ENTITLED : type;
	}
	
	public final String getTitle() {
		// A fetched title is cached; without a listener the product key is returned and nothing is
		// cached.
		return title == null ? (resultListener == null ? productKey : (title = resultListener.getProductTitle())) : title;
	}
	
	public final void setDescription(final String description) {
		this.description = description;
	}
	
	public final String getPriceText() {
		return priceText;
	}
	
	public final void setSku(final String sku) {
		this.sku = sku;
	}
	
	public final ProductType getType() {
		return type;
	}
	
	public final String getSku() {
		return sku;
	}
}
