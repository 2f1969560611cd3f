/*
 * Parses the first object of an SSO login JSON array into status flags and decides whether the
 * login grants access. With an ok status, a new or reset login grants access outright. Otherwise
 * access requires the account stored in AppSession to equal the returned app id, ignoring case.
 * The no-argument constructor leaves every flag false.
 */
package com.obnomex.p4p;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SsoLoginInfo {

	public boolean hasAccess = false;
	public String appId = null;
	public String ssoId = null;
	
	public boolean isNew = false;
	public boolean isReset = false;
	public boolean isDifferentApp = false;
	
	public boolean ok = false;
	
	public SsoLoginInfo() {
	}
	
	public SsoLoginInfo(String json) throws JSONException {
		final JSONArray arr = new JSONArray(json);
		final JSONObject o0 = arr.getJSONObject(0);
		
		appId = o0.getString("appId");
		isNew = o0.getInt("new")==1;
		isReset = o0.getInt("reset")==1;
		// Any status other than ok leaves both hasAccess and isDifferentApp false.
		ok = o0.getString("status").equalsIgnoreCase("ok");
		ssoId = o0.optString("sso_id", null);
		
		if(ok) {
			if(isNew || isReset) {
				hasAccess = true;
				isDifferentApp = false;
			}
			else {
				final String storedApp = AppSession.getInstance().getStoredAccount();
				// A missing stored account counts as a different app, so access is refused.
				isDifferentApp = storedApp == null || !storedApp.equalsIgnoreCase(appId);
				hasAccess = !isDifferentApp;
			}
		}
		
		
	}
	
	
}
