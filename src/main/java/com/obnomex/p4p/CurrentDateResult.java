/*
 * Holds a current date query's product, place, server date and status.
 */
package com.obnomex.p4p;

import java.util.Date;

public final class CurrentDateResult {
	
	public int pdfPlaceId;
	public String productId;

	public Date currentDate;
	
	public boolean ok = false;
	
}
