/*
 * Parsed price; currencyCode stays --- unless a known symbol matched.
 */
package com.obnomex.util;

public final class Price {
	public String currencySymbol;
	public double amount = 0.0;
	public String currencyCode = "---";
}
