package com.obnomex.paylib;

import java.util.List;

/**
 * Receives the store's products, with their prices, asked for with PayLib.loadProducts.
 */
public interface ProductsListener {
	public void onProductsLoaded(List<Purchase> products);
}
