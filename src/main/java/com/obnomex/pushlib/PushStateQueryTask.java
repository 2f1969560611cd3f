/*
 * Runs on a worker thread started by PushStore.queryPushState and asks the push server for this
 * device's push state. It does anything only when the session's main JSON gives a non-empty push
 * server URL. It then sends the URL-encoded device, app, language and country details as a GET
 * query with opcode getpushstate. When errorCode is OK it copies "state" into the store, saves it
 * and calls the listener on this worker thread. Any exception, from the network to missing JSON
 * fields, is swallowed and leaves the store untouched.
 */
package com.obnomex.pushlib;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.AppSession;
import com.obnomex.util.HttpResult;
import com.obnomex.util.HttpUtil;

import java.net.URLEncoder;

import org.json.JSONObject;

final class PushStateQueryTask implements Runnable {

	final PushStore store;

	private final PushStateListener listener;

	PushStateQueryTask(final PushStore store2, final PushStateListener listener2) {
		store = store2;
		listener = listener2;					
	}

	@Override
	public final void run() {
		try {
			if (App.getInstance() != null && App.getInstance().getSession() != null && App.getInstance().getSession().getMainJson() != null
					&& App.getInstance().getSession().getMainJson().getPushServerUrl() != null && App.getInstance().getSession().getMainJson().getPushServerUrl().length() != 0) {

				String push = AppConfig.ClientInfo.isNewsstand ? "1" : "0";

				String udid = URLEncoder.encode(AppSession.getInstance().getDeviceKey());
				String osversion = URLEncoder.encode(AppSession.getOsVersion());
				String appversion = URLEncoder.encode(AppConfig.ClientInfo.getAppVersion());
				String device = URLEncoder.encode(AppSession.getDeviceModel());

				String appid = URLEncoder.encode(AppConfig.ClientInfo.getAppId());
				String lang = URLEncoder.encode(AppSession.getInstance().getLanguage());
				String country = URLEncoder.encode(AppSession.getInstance().getCountryCode());

				String query = "opcode=getpushstate" +
						"&udid=" + udid + "&appid=" + appid + "&newsstand=" + push + "&app_version=" + appversion + "&os_version=" + osversion
						+ "&device_version=" + device + "&language=" + lang + "&country=" + country + "&os_type=" + "android";

				final HttpResult<String> res = HttpUtil.getText(App.getInstance().getSession().getMainJson().getPushServerUrl() + "?" + query);

				if (res.isValid()) {
					final String b = res.getBody();

					JSONObject obj = new JSONObject(b);

					String err = obj.getString("errorCode");

					// errorCode is compared ignoring case, and push counts as enabled only when
					// "state" is the text "true" in any case, so a value such as "1" turns it off.
					if (err.equalsIgnoreCase("OK")) {
						store.pushEnabled = obj.getString("state").equalsIgnoreCase("true");
							
						store.save();
						
						if (listener!=null) {
							listener.onPushStateChanged(store.pushEnabled);
						}
					}
				}
			}
		} catch (final Exception e2) {
			//
		}
	}
}
