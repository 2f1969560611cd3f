/*
 * Runs on a worker thread started by PushStore.registerPushToken, which both registration paths in
 * PushService use, and reports a push token to the push server. When the session's main JSON gives
 * a non-empty push server URL, it sends opcode register with the URL-encoded token and the device,
 * app, language and country details as a GET query. Only an errorCode of OK, compared ignoring
 * case, stores the token in PushStore and saves it, so hasPushToken turns true only after the
 * server has accepted a token. Network, parsing and missing-field errors are caught and change
 * nothing.
 */
package com.obnomex.pushlib;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.AppSession;
import com.obnomex.util.HttpResult;
import com.obnomex.util.HttpUtil;

import java.net.URLEncoder;

import org.json.JSONObject;

final class RegisterTask implements Runnable {
	
	final PushStore store;
	
	private final String token;
	
	RegisterTask(final PushStore store2, final String id) {
		store = store2;
		token = id;
	}

	@Override
	public final void run() {
		
		try {		
			if (App.getInstance()!=null && 
				App.getInstance().getSession()!=null && 
				App.getInstance().getSession().getMainJson()!=null && 
				App.getInstance().getSession().getMainJson().getPushServerUrl()!=null && 
				App.getInstance().getSession().getMainJson().getPushServerUrl().length()!=0) {
				
				String push = AppConfig.ClientInfo.isNewsstand?"1":"0";
				
				String udid = URLEncoder.encode(AppSession.getInstance().getDeviceKey());			
				String osversion =URLEncoder.encode(AppSession.getOsVersion());
				String appversion = URLEncoder.encode(AppConfig.ClientInfo.getAppVersion());
				String device = URLEncoder.encode(AppSession.getDeviceModel());
				
					
				String appid = URLEncoder.encode(AppConfig.ClientInfo.getAppId());
				String lang = URLEncoder.encode(AppSession.getInstance().getLanguage());
				String country = URLEncoder.encode(AppSession.getInstance().getCountryCode());								
				
				String query = "opcode=register"+
				"&token="+URLEncoder.encode(token)+
				"&udid="+udid+
				"&appid="+appid+
				"&newsstand="+push+
				"&app_version="+appversion +
				"&os_version="+osversion + 
				"&device_version="+device+
				"&language="+lang +
				"&country="+country+
				"&os_type="+"android"; 	

				HttpResult<String> res = HttpUtil.getText(App.getInstance().getSession().getMainJson().getPushServerUrl()+"?"+query);
				
				if (res.isValid()) {
					String b = res.getBody();
					
					JSONObject obj = new JSONObject(b);
				
					String err = obj.getString("errorCode");
					
					if (err.equalsIgnoreCase("OK")) {
						store.pushToken = token;
						store.save();
					}
				}			
			}			
		} catch (final Exception e2) {
			//
		}									
	}
}
