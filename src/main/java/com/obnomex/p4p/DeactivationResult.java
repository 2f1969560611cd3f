/*
 * Carries a deactivation request's status flag, echoed ids and error text.
 */
package com.obnomex.p4p;

public final class DeactivationResult {

	public boolean ok = false;
	public String appId = null;
	public String udid = null;
	public String error = null;
	
}
