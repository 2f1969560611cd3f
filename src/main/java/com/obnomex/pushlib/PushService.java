/*
 * Registers the device for push messages through the GCM library and shows each incoming message
 * as a system notification. The static register call first checks the sender id, the API level and
 * that the com.google.android.gsf package is installed. It then either starts a new registration,
 * whose token arrives later in onRegistered, or hands the stored id to the PushStore singleton.
 * onMessage chooses the text and posts it under one shared notification id, which
 * cancelNotification also uses. Subclasses supply the icon, app name, target activity, an optional
 * default text and the suppression switch.
 */
package com.obnomex.pushlib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.obnomex.p4p.AppConfig;

import org.json.JSONObject;

/**
 * Push notification service
 */
public abstract class PushService extends GCMBaseIntentService {
	
	
	public PushService() {
		super(AppConfig.ClientInfo.pushSenderId);
		
		
	}
	
	/**
	 * Every notification posted here uses this same id, so a new push replaces the one on screen
	 * instead of stacking, and cancelNotification removes whichever is showing.
	 */
	private static int notificationId = 124;
	
	
	/**
	 * Registers for push notification in GCM
	 */
   public static void register(Context context) {
	   
	   
		if (AppConfig.ClientInfo.pushSenderId==null) {
			return;
		}
		
		int len = (AppConfig.ClientInfo.pushSenderId != null ? AppConfig.ClientInfo.pushSenderId.length() : 0);

	   	
	   	// An empty sender id is treated like a missing one, so no registration is attempted.
	   	if (len <= 0) {
	   		return;
	   	}	   	
	   	
		// Every failure below, including the UnsupportedOperationException thrown on purpose, ends
		// in the catch, so the caller cannot tell whether registration started.
		try {
			if (Build.VERSION.SDK_INT < 8) { // 8: FROYO
				throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
			}
	
			// Make sure the device has the proper dependencies.
			PackageManager pm = context.getPackageManager();
			try {
				pm.getPackageInfo("com.google.android.gsf", 0);
			} catch (PackageManager.NameNotFoundException e) {
				throw new UnsupportedOperationException("Device does not have package com.google.android.gsf");
			}
	
			GCMRegistrar.checkDevice(context);
	
			// Get GCM registration id
			final String regId = GCMRegistrar.getRegistrationId(context);
	
			// An empty id means none is stored yet, so an asynchronous registration begins and its
			// token reaches PushStore through onRegistered; otherwise the stored id is sent to the
			// push server again.
			if (regId.equals("")) {
				GCMRegistrar.register(context, AppConfig.ClientInfo.pushSenderId);
			} else {
				if (PushStore.getInstance() != null) {
					PushStore.getInstance().registerPushToken(regId);
				}
			}
		} catch (Throwable e) {
			// ;
		}
	}
	
   public static void cancelNotification(Context context) {
	   NotificationManager mNotMan = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	   mNotMan.cancel(notificationId);
   }
   
   public abstract int getIconResId();
   
   public abstract String getAppName(Context context);
   
   public abstract Class<?> getActivityClass();
   
   protected String getDefaultMessage() {
	   return null;
   }
   
   public abstract boolean isNotificationSuppressed();
   
   @Override
   protected final void onMessage(Context context, Intent intent) {
	   

	   
	   String msg = intent.getStringExtra("message");
	   
	   
	   
	   // Text is taken from the first source that gives one: a non-empty "message" extra, then
	   // getDefaultMessage(), then the "alert" field of the JSON held in the "apps" extra.
	   if (msg==null || msg.length()==0) {
		  msg = getDefaultMessage();
		   
	   }
	   
	   if (msg==null) {
		   String apns = intent.getStringExtra("apps");
		   
		   
		   
		   try {
			   JSONObject obj = new JSONObject(apns);	   
			   msg = obj.optString("alert");
			   obj.optInt("content-available",0);
		   } catch (Throwable t) {
			   //
		   }		
	   }
	   
	   // Suppression is checked only after the text is resolved, and a null text also ends here
	   // with no notification.
	   if (isNotificationSuppressed() || msg==null) {
		   return;
	   }
	   
	   try {
		   String appName = getAppName(context);
		   
		   NotificationManager mNotMan = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		   	   
		   
		   // Ticker text is prefixed with the app name, the content text is not
		   String ticker = msg;
		   if (appName!=null) {
			   ticker = appName + ": " + msg;
		   }		   
		   
		   long when = System.currentTimeMillis();
		   Notification.Builder builder = new Notification.Builder(context).setSmallIcon(getIconResId()).setTicker(ticker).setWhen(when);
		   
		   Intent i = new Intent(context, getActivityClass());
		   i.putExtras(intent);
		   
		   // Request code -1 together with FLAG_UPDATE_CURRENT keeps reusing one PendingIntent and
		   // replaces its extras with those of the latest push.
		   PendingIntent pi = PendingIntent.getActivity(context, -1, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		   
		   // From Android 8 a notification shows only on a channel.
		   if (Build.VERSION.SDK_INT >= 26) {
			   // The platform only updates a channel whose id already exists, so calling this for
			   // every message keeps one "push" channel.
			   mNotMan.createNotificationChannel(new NotificationChannel("push", appName != null ? appName : "Push", NotificationManager.IMPORTANCE_DEFAULT));
			   builder.setChannelId("push");
		   }
		   Notification notification = builder.setContentTitle(appName).setContentText(msg).setContentIntent(pi).build();
		   
		   notification.when = System.currentTimeMillis();
		   notification.flags |= Notification.FLAG_AUTO_CANCEL;
		   notification.defaults |= Notification.DEFAULT_SOUND;
		   notification.defaults |= Notification.DEFAULT_VIBRATE;
		   notification.defaults |= Notification.DEFAULT_LIGHTS;
		   
		   mNotMan.notify(notificationId, notification);	   
	   } catch (Exception e) {
		   Log.e("GCMBaseIntentService","Error showing push notification!",e);
	   }	   
	   
	   
	   
	   
	}
	
   @Override
   protected final void onRegistered(final Context context, final String pushToken) {   
	   if (PushStore.getInstance() != null) {
		   PushStore.getInstance().registerPushToken(pushToken);
	   }	   
   }
   
}
