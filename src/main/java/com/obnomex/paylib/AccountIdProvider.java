package com.obnomex.paylib;

/**
 * Supplies account-bound product names in place of the store's own, when one is set.
 */
public interface AccountIdProvider {
	public String getProductKey();
	public String getProductTitle();
	public String getAccountSku();
	public String getAccountId();
	public String getProductId();
}
