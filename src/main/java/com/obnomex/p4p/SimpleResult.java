/*
 * Form request outcome: an ok flag, and the operation echoed in code on success.
 */
package com.obnomex.p4p;

public final class SimpleResult {

	public boolean ok;
	public String code;
	
}
