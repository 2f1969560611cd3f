/*
 * Runs on a worker thread started by PushStore.setPushState and asks the push server to turn push
 * on or off for this device. The requested state picks the opcode, setpushstateon or
 * setpushstateoff. The rest of the GET query carries the same URL-encoded device and app details
 * as the other push tasks. Only when the server answers with errorCode OK does the store take the
 * new state, save it and report it to the listener on this worker thread. On any other answer or
 * exception nothing changes and the listener is not called.
 */
package com.obnomex.pushlib;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.AppSession;
import com.obnomex.util.HttpResult;
import com.obnomex.util.HttpUtil;

import java.net.URLEncoder;

import org.json.JSONObject;

final class SetPushStateTask implements Runnable {

	final PushStore store;

	private final boolean state;
	
	private final PushStateListener listener;

	SetPushStateTask(final PushStore store2, final boolean state1, final PushStateListener listener2) {
		store = store2;
		state = state1;
		listener = listener2;
	}

	@Override
	public final void run() {
		try {
			// Without a non-empty push server URL in the session's main JSON the task returns
			// without any request.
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

				String query = "opcode=" + (state ? "setpushstateon" : "setpushstateoff") +
						"&udid=" + udid + "&appid=" + appid + "&newsstand=" + push + "&app_version=" + appversion + "&os_version=" + osversion
						+ "&device_version=" + device + "&language=" + lang + "&country=" + country + "&os_type=" + "android";

				final HttpResult<String> res = HttpUtil.getText(App.getInstance().getSession().getMainJson().getPushServerUrl() + "?" + query);

				if (res.isValid()) {
					final String b = res.getBody();

					JSONObject obj = new JSONObject(b);

					String err = obj.getString("errorCode");

					if (err.equalsIgnoreCase("OK")) {
						store.pushEnabled = state;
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
