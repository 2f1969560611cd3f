/*
 * A purchased product with its group, optional issue id (-1 if absent) and deduplicated purchases.
 */
package com.obnomex.p4p;

import java.util.Vector;

public final class ProductEntry {
	
	public int subscriptionPeriod;
	public String productId;
	public int groupId;
	public int issueId = -1;
	
	public Vector<PurchaseEntry> purchases;
	
}
