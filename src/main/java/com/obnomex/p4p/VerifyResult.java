/*
 * Subscription check outcome; endDate is startDate plus days, and active requires a fully parsed
 * ok reply.
 */
package com.obnomex.p4p;

import java.util.Date;

public final class VerifyResult {

	public boolean active = false;

	
	public Date currentDate;
	public Date startDate;
	public Date endDate;
	public int days;
	public int pdfPlaceId;
	public int pdfDocumentId;
	public String productId;
	public String verify;
	public String orderId;
	
}
