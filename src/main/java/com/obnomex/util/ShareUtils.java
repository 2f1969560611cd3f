/*
 * Starts image sharing: shareBitmap hands a bitmap to ImageShareTask, which writes it to the cache
 * and calls back into shareImage with the file Uri. shareImage builds a system chooser for
 * ACTION_SEND and seeds it with explicit ATTACH_DATA intents for each app that answers
 * ACTION_SENDTO for the same type, so those apps appear as extra targets.
 */
package com.obnomex.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import java.util.List;

public class ShareUtils {

    /**
     * Log tag shared with ImageShareTask.
     */
    public  static final String TAG = ShareUtils.class.getSimpleName();

    public static void shareBitmap(Activity act, Bitmap bitmap,
                              String mimeType, int shareTitleResId)
    {

        ImageShareTask task = new ImageShareTask(act, bitmap, mimeType,
                act.getString(shareTitleResId));

        // Returns at once; the write and the chooser happen later through the task's callbacks.
        task.execute((Void)null);
    }

    public static boolean shareImage(Activity act, Uri uri, String mimeType, String shareTitle)
    {
        boolean started = false;



        try {

            PackageManager pm = act.getPackageManager();


            final Intent genIntent = new Intent(Intent.ACTION_SEND);
            final Intent msgIntent = new Intent(Intent.ACTION_SENDTO);

            genIntent.setType(mimeType);
            genIntent.putExtra(Intent.EXTRA_STREAM, uri);
            msgIntent.setType(mimeType);
            msgIntent.putExtra(Intent.EXTRA_STREAM, uri);

            Intent wrapIntent = Intent.createChooser(genIntent, shareTitle);

            // Flags 0 applies no match filter; an empty result gives an empty array, and the
            // chooser then lists only the ACTION_SEND targets.
            List<ResolveInfo> appList = pm.queryIntentActivities(msgIntent, 0);
            Intent[] lai = new Intent[appList.size()];
            for (int i=0; i<appList.size(); i++) {


                ResolveInfo info = appList.get(i);
                String packageName = info.activityInfo.packageName;

                Intent targetIntent = new Intent();
                // An explicit component makes each extra entry open that exact activity, with the
                // same type and stream extra as the main intent.
                targetIntent.setComponent(new ComponentName(packageName, info.activityInfo.name));
                targetIntent.setAction(Intent.ACTION_ATTACH_DATA);
                targetIntent.setType(mimeType);
                targetIntent.putExtra(Intent.EXTRA_STREAM, uri);

                lai[i] = new Intent(targetIntent);


            }
            wrapIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, lai);

            act.startActivity(wrapIntent);

            // True only means startActivity returned; any throwable before this point is logged
            // and gives false.
            started = true;



        } catch (Throwable err) {
            Log.e(TAG, "FAILED shareImage( "+mimeType+": "+uri+" )", err);
        }
        return started;

    }

}
