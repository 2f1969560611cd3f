/*
 * Callback interface that delivers a single InitResult through onResult.
 */
package com.obnomex.p4p;

public interface ItemCallback {
	public void onResult(InitResult item);
}
