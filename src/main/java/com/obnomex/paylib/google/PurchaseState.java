package com.obnomex.paylib.google;

/**
 * State of an order as the market reports it; the ordinal is the market's number.
 */
public enum PurchaseState {
	PURCHASED, CANCELED, REFUNDED;

	/**
	 * An unknown number reads as CANCELED.
	 */
	public static PurchaseState fromOrdinal(final int index) {
		final PurchaseState[] values = PurchaseState.values();
		return index < 0 || index >= values.length ? CANCELED : values[index];
	}
}
