/*
 * Decides whether the running app must be updated by comparing its version with a minimum from
 * server settings, falling back to the config's plain minimum Android app version. The settings'
 * "Android" object may carry a "minVersion" map from OS-version prefixes to app versions, and the
 * entry matching the current OS version wins over the fallback. buildReport runs the same prefix
 * lookup over a fixed list of OS versions, once for the server map and once for a hard-coded map,
 * and returns the lines as text.
 */
package com.obnomex.p4p.cache2;

import android.text.TextUtils;

import com.obnomex.p4p.App;
import com.obnomex.util.VersionComparator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class ForceUpdateCheck {
	private AppConfig source;

	public ForceUpdateCheck(AppConfig source) {
		this.source=source;
	}

	/**
	 * Tries ever-shorter character prefixes, longest first, then "default"; e.g. "4.1.11" tests
	 * "4.1.11" then "4.1.1" and returns "4.1.1" from the test map. Prefixes are by character, so
	 * "5" never reaches the "5." key, and an empty ver goes straight to "default".
	 */
	private static String lookupVersion(String ver,HashMap<String, String> parsed) {
	      for (int len=0; len < ver.length(); len++) {
	          String p=ver.substring(0, ver.length()-len);
	          if (parsed.containsKey(p)) {
	              return parsed.get(p);
	          }
	      }
	      if (parsed.containsKey("default")) {
	          return parsed.get("default");
	      }
	      return null;
	}

	/**
	 * Same lookup, using the device OS version from the app-wide config.
	 */
	private static String lookupCurrentVersion(HashMap<String, String> parsed) {
		String curVer = com.obnomex.p4p.AppConfig.instance.getAndroidVersion();

	      for (int len=0; len < curVer.length(); len++) {
	          String p=curVer.substring(0, curVer.length()-len);
	          if (parsed.containsKey(p)) {
	              return parsed.get(p);
	          }
	      }
	      if (parsed.containsKey("default")) {
	          return parsed.get("default");
	      }
	      return null;
	}


	/**
	 * Produces diagnostic text only; it never calls needsUpdate.
	 */
	public static ArrayList<String> buildReport(AppConfig appConf){
		ArrayList<String> report = new ArrayList<String>();
		//versions to check
		String[] versionsToCheck = {"test","1.0.1","1.1.0","10.1.0","2.0.1","2","2.3.3","4.0.3","4.0.4","4.1.11","4.1.1",
				"4.1","4.1.100","4.2","4.2.1","4.3","4.4.4","5"};

		report.add("Results are presented as: \n\"os version --> minVersion for this os\"\n null in minVersion means no settings found for this os - it would check old parameters " );
		report.add("This dialog shows results of ForceUpdateCheck for os versions: ");
		report.add(TextUtils.join(", ",versionsToCheck)+"\n");

		try {
			// A missing "Android" or "minVersion" key yields an empty string, which JSONObject
			// rejects, so the server section stops there and the report goes on to the test map.
			JSONObject settings = new JSONObject(appConf.getSettings());
			// builds JSONObject for android settings
			settings = new JSONObject(settings.optString("Android"));
			// builds JSONObject of minVersion settings
			settings = new JSONObject(settings.optString("minVersion"));

			HashMap <String,String> versions=new HashMap<String, String>();
			Iterator<String> iterator = settings.keys();

			//checks for settings on server
			if(iterator.hasNext()){
				report.add("This results come from current settings on platform: ");
				report.add("Platform settings: ");
			}
			while (iterator.hasNext()) {
				String os=iterator.next();
				String ver=settings.optString(os);
				versions.put(os,ver);
				report.add("OS: "+os+" minVersion:  "+ver);
			}

			//tests for min versions
			String minVersion;

			for(int i = 0; i<versionsToCheck.length;i++){
				minVersion = lookupVersion(versionsToCheck[i],versions);
				report.add(versionsToCheck[i]+" --> "+minVersion);
			}
			report.add("");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		//test - static settings
		HashMap <String,String> versions=new HashMap<String, String>();
		versions.put("2.8","2.8.0");
		versions.put("3.0.2","3.0.2");
		versions.put("4","4.0.0");
		versions.put("4.1","4.1.0");
		versions.put("4.1.1","4.1.1");
		versions.put("4.1.10","4.1.10");
		versions.put("4.1.15","4.1.15");
		versions.put("4.1/2.3","4.1.3");
		versions.put("4.2.11","4.2.11");
		versions.put("4.3","4.3.0");
		versions.put("4.3.1.1","4.3.1");
		versions.put("5.","5.0.0");
		versions.put("10","10.0.0");
		versions.put("42.1.1","42.0.0");

		report.add("This results come from test cases set in ForceUpdateCheck class: ");
		report.add("Test settings: ");
		for(String a:versions.keySet()) {
			report.add("OS: "+a+" minVersion:  "+versions.get(a));
		}
		report.add("");
		//builds report for those data
		String minVersion;

		//checks for set min versions
		for(int i = 0; i<versionsToCheck.length;i++){
			minVersion = lookupVersion(versionsToCheck[i],versions);
			report.add(versionsToCheck[i]+" --> "+minVersion);
		}

		return report;
	}

	private boolean checkAndroidVersion(JSONObject jSettings, String curAppVer) {
		boolean result = false;
		//check in JSONObject for settings minVersion
		if(jSettings == null){
			//check if app version is different to current min version
			return isBelowCurrent(curAppVer);
		}

		//gets jSettings for minVersion settings
		jSettings = jSettings.optJSONObject("minVersion");
		if (jSettings != null) {
			HashMap <String,String> versions=new HashMap<String, String>();
			Iterator<String> iterator = jSettings.keys();
			//goes trough versions settings
			while (iterator.hasNext()) {
				String os=iterator.next();
				String ver=jSettings.optString(os);
				// Empty values or values with any letter, e.g. "beta1", are dropped, so such OS
				// keys fall through to shorter prefixes or "default".
				boolean varOK = ver != null && ver.length() != 0 && !Pattern.matches(".*[a-zA-Z].*", ver);
				if(varOK){
					versions.put(os,ver);
				}
			}
			//check against current version
			String minVersion = lookupCurrentVersion(versions);
			// Only when no entry matches the current OS version and no "default" exists does the
			// plain config minimum decide.
			if(minVersion != null && minVersion.length() != 0){
				result = VersionComparator.compareVersions(minVersion, curAppVer) == -1;
			} else{
				result = isBelowCurrent(curAppVer);
			}
		} else{
			//check if app version is different to current min version
			result = isBelowCurrent(curAppVer);
		}
		return result;
	}

	private boolean isBelowCurrent(String curAppVer) {
		App.getInstance().isLegacyMode();
		App.getInstance().isDevBuild();
		return VersionComparator.compareVersions(source.getMinAndroidAppVersion(), curAppVer) == -1;
	}

	public final boolean needsUpdate(String curAppVer) {
		boolean result = false;
		// Missing or unparsable settings, and a missing "Android" object handled inside
		// checkAndroidVersion, all fall back to isBelowCurrent.
		if (source.getSettings()==null) {
			//check if app version is different to current min version
			return isBelowCurrent(curAppVer);
		}

		JSONObject jSettings;
		try {
			jSettings = new JSONObject(source.getSettings());
		} catch (JSONException e) {
			return isBelowCurrent(curAppVer);
		}
		App.getInstance().isLegacyMode();
		App.getInstance().isDevBuild();
		//check Android settings from JSONObject
		jSettings = jSettings.optJSONObject("Android");
		result = checkAndroidVersion(jSettings, curAppVer);

		return result;
	}

}
