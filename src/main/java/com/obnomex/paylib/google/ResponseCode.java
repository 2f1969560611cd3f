package com.obnomex.paylib.google;

/**
 * Response codes of the market billing service; the ordinal is the market's number.
 */
public enum ResponseCode {
	RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE, RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

	/**
	 * An unknown number reads as RESULT_ERROR.
	 */
	public static ResponseCode fromOrdinal(final int index) {
		final ResponseCode[] values = ResponseCode.values();
		return index < 0 || index >= values.length ? RESULT_ERROR : values[index];
	}
}
