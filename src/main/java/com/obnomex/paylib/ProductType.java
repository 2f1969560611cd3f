/*
 * Kinds of product: consumable, entitled or subscription.
 */
package com.obnomex.paylib;

public enum ProductType {
	CONSUMABLE, ENTITLED, SUBSCRIPTION;
}
