/*
 * Carries a payments query's status, echoed ids, error text and parsed product list.
 */
package com.obnomex.p4p;

import java.util.List;

public final class PaymentsResult {
	
	public boolean ok = false;
	public String appId = null;
	public String udid = null;
	public String error = null;
	
	public List<ProductEntry> payments = null;
	
}
