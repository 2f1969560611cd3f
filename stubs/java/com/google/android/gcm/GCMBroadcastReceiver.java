/*
 * Stand-in for the GCM client library's com.google.android.gcm.GCMBroadcastReceiver (gcm.jar, not
 * served by any registry here): like the real one, it passes each GCM broadcast (a registration
 * id, a push message) on to the app's <package>.GCMIntentService.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent);
		service.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
		context.startService(service);
	}
}
