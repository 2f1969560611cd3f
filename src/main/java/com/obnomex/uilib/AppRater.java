package com.obnomex.uilib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * A class that offers facility to prompt user to provide app ratings
 */
public final class AppRater

{

	static long promptIntervalMs;
	private static boolean configured = false;
	private static boolean canPrompt = false;
	/**
	 * Starts true so nothing prompts before init has run.
	 */
	private static boolean consumedCurrentVersion = true;
	static long timeToAllowMs = 0;
	private static int userInteractions = 0;
	private static int interactionThreshold = Integer.MAX_VALUE;
	private static int minPendingCount = 0;
	private static int sessionCount = 0;

	/**
	 * Returns 0 when the package lookup fails.
	 */
	private static int getVersionCode(Context context) {

		int ret = 0;

		try {

			ret = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;

		} catch (Throwable _t) {
		}

		return ret;
	}

	private static int getPrefInt(Context context, String key, int defVal) {
		// All state lives in the private "rpspstore" preferences file.
		SharedPreferences prefs = context.getSharedPreferences("rpspstore", Context.MODE_PRIVATE);
		return prefs.getInt(key, defVal);
	}

	/**
	 * Invoke this method in every activity using "onUserInteractionListener"
	 * 
	 * @param activity
	 */
	public static void onUserInteraction(Activity activity) {

		// Counts interactions only after init, for a version not yet rated or declined, when
		// canPrompt is set and enough sessions are pending. From the fifth one past timeToAllowMs,
		// every interaction posts the dialog again until a button changes the state.
		if (configured && !consumedCurrentVersion && canPrompt && sessionCount >= minPendingCount) {

			userInteractions++;

			Log.i("rate", "onUserInteractionCount=" + userInteractions);
			if (userInteractions >= interactionThreshold && System.currentTimeMillis() > timeToAllowMs) {
				// Posted to the UI thread, where the dialog has to be built.
				activity.runOnUiThread(new RateDialogTask(activity));
			}
		}

	}

	private static void putPrefLong(Context context, String key, long value) {
		SharedPreferences prefs = context.getSharedPreferences("rpspstore", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(key, value);
		editor.commit();
	}

	/**
	 * Initializes this facility. The threshold and the interval are fixed,
	 * the passed values are not used.
	 * 
	 * @param _ctx
	 *            - the activity used to read the stored state
	 * @param interactionThreshold
	 *            - not used
	 * @param promptIntervalMs
	 *            - not used
	 */
	public static void init(Activity _ctx, int interactionThreshold, long promptIntervalMs) {

		// Runs once per process; later calls change nothing.
		if (!configured) {

			AppRater.interactionThreshold = 5;

			// Ten days: 10 * 24 * 60 * 60 * 1000 = 864,000,000 ms.
			AppRater.promptIntervalMs = 10 * 24 * 60 * 60 * 1000l;

			minPendingCount = 1;

			int vc = getVersionCode(_ctx);
			// Missing keys read as -1, so an unset key never matches the version code.
			int lpvc = getPrefInt(_ctx, "consumedVC", -1);
			int curLpvc = getPrefInt(_ctx, "lpvc", -1);
			sessionCount = getPrefInt(_ctx, "pcinvc", 0);
			// consumedVC holds the version code that was rated or declined; a new version code
			// makes the prompt eligible again.
			consumedCurrentVersion = vc == lpvc;
			// With minPendingCount at 1, only a stored "lpvc" equal to the current version code
			// allows prompting.
			canPrompt = vc == curLpvc || minPendingCount == 0;
			if (!canPrompt) {
				putPrefInt(_ctx, "pcinvc", 0);
			}
			// This session is stored for the next init: its version code and one more session in it.
			putPrefInt(_ctx, "lpvc", vc);
			putPrefInt(_ctx, "pcinvc", getPrefInt(_ctx, "pcinvc", 0) + 1);

			// 0 when never postponed, so the time check passes at once.
			timeToAllowMs = _ctx.getSharedPreferences("rpspstore", Context.MODE_PRIVATE).getLong("timeToAllowMs", 0);

			configured = true;

		}
	}

	private static void putPrefInt(Context context, String key, int value) {
		SharedPreferences prefs = context.getSharedPreferences("rpspstore", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	/**
	 * Used for both rate and decline. It blocks prompts for this version code and clears any
	 * postponement.
	 */
	static void markRated(Activity _activity) {
		consumedCurrentVersion = true;
		putPrefInt(_activity, "consumedVC", getVersionCode(_activity));
		putPrefLong(_activity, "timeToAllowMs", 0);
	}

}
