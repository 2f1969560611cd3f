/*
 * Push service subclass that supplies the default message, the icon, the app name and the target
 * activity class from resources and App. markVisible and markHidden record each activity's
 * visibility, and notifications are suppressed while any recorded activity is marked visible.
 */
package pl.selratec.fakt;

import android.content.Context;

import com.obnomex.p4p.App;
import com.obnomex.pushlib.PushService;

import java.util.WeakHashMap;

public class GCMIntentService extends PushService {
    /**
     * The map is static and so shared by all callers. Its weak keys let an activity that is no
     * longer referenced drop out without calling markHidden.
     */
    private static WeakHashMap<CBActivity, Boolean> visibleActivities =
            new WeakHashMap<CBActivity, Boolean>();

    public static void markVisible(CBActivity activity) {
        visibleActivities.put(activity, true);
    }

    public static void markHidden(CBActivity activity) {
        visibleActivities.put(activity, false);
    }

    @Override
    protected final String getDefaultMessage() {
        return (getString(StringIdHolder.pushDefaultMessage));
    }

    @Override
    public final Class<?> getActivityClass() {
        return (App.getInstance().getActivityClass());
    }

    @Override
    public final int getIconResId() {
        return (DrawableIdHolder.iconOn);
    }

    @Override
    public final String getAppName(Context context) {
        return (context.getString(StringIdHolder.appName));
    }

    @Override
    public final boolean isNotificationSuppressed() {
        // True when at least one activity is marked visible. Hidden activities stay in the map
        // with false and do not count.
        return (visibleActivities.size() > 0
                && visibleActivities.containsValue(true));

    }
}
