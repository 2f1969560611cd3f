/*
 * Report upload outcome: an ok flag plus the server message or error text.
 */
package com.obnomex.p4p;

public final class ReportSendResult {

	public boolean ok = false;
	public String message;
	
}
