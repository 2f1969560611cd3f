/*
 * Calls the push service's onHandleIntent directly with ACTION_RECEIVE intents and reads the
 * posted notifications from the notification manager's shadow. The first test builds the home
 * screen and then hides it through FaktHost.hide, because it expects a notification only while no
 * screen is visible. The second runs without any screen and checks the fallback text taken from a
 * string resource.
 */
package pl.selratec.fakt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

    @Before
    public void setUp() throws Exception {
        FaktHost.setUp();
    }

    @After
    public void tearDown() {
        FaktHost.tearDown();
    }

    /** Push: no notification while a screen is visible; in the background one that opens the home screen. */
    @Test
    public void pushNotifiesOnlyWhileNoScreenIsVisible() throws Exception {
        MainActivity home = FaktHost.startHome();
        GCMIntentService service = Robolectric.setupService(GCMIntentService.class);
        NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent push = new Intent(GCMBaseIntentService.ACTION_RECEIVE).putExtra("message", "Nowe wydanie");

        // While home is resumed the same push must post nothing; this is checked before hiding, so
        // the later get(0) can only be the notification posted in the background.
        service.onHandleIntent(push);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        // hide pauses and stops the controller that built home, which is the state in which the
        // service is expected to notify.
        FaktHost.hide(home);
        service.onHandleIntent(push);

        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Nowe wydanie", shadowOf(shown).getContentText().toString());
        // The notification's PendingIntent is read back through its shadow to check which screen a
        // tap on it would open.
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    }

    /** A push without text shows the app's default message. */
    @Test
    public void pushWithoutTextShowsTheDefaultMessage() throws Exception {
        GCMIntentService service = Robolectric.setupService(GCMIntentService.class);
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        // The intent carries no message extra, so the expected text is the pushDefaultMessage
        // string read from the same service.
        service.onHandleIntent(new Intent(GCMBaseIntentService.ACTION_RECEIVE));

        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(service.getString(StringIdHolder.pushDefaultMessage), shadowOf(shown).getContentText().toString());
    }
}
