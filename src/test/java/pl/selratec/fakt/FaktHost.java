package pl.selratec.fakt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingStandIn;
import com.obnomex.p4p.BillingConfig;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.server.PublisherServer;

/**
 * The host's part for the e-paper app under Robolectric, shared by its launcher and tests: the
 * publisher server stand-in, Play billing bound to its stand-in, Google's services framework
 * installed, the main looper run until a screen has loaded, and the texts a screen shows.
 */
final class FaktHost {
    private static final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

    private FaktHost() {
    }

    /**
     * Starts the server stand-in (waiting up to 60 s while another run holds its port), binds the
     * intent that the app binds Play billing with to its stand-in and installs com.google.android.gsf.
     */
    static void setUp() throws Exception {
        for (int i = 0; ; i++) {
            try {
                PublisherServer.start();
                break;
            } catch (java.net.BindException busy) {
                if (i == 120) {
                    throw busy;
                }
                Thread.sleep(500);
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        InAppBillingStandIn.clearPurchases();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BillingConfig.current.serviceAction).setPackage(BillingConfig.current.servicePackage),
                new ComponentName(app, InAppBillingStandIn.class), Robolectric.setupService(InAppBillingStandIn.class).onBind(null));
        PackageInfo gsf = new PackageInfo();
        gsf.packageName = "com.google.android.gsf";
        shadowOf(app.getPackageManager()).installPackage(gsf);
    }

    /** Runs the main looper (and lets background work finish) until done holds, at most 60 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Runs the main looper for about the given time. */
    static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Builds the home screen and runs the looper until its first tile shows an issue. */
    static MainActivity startHome() throws Exception {
        final MainActivity home = start(MainActivity.class, null);
        await(() -> ((ArticleTileHolder) home.tile1.getTag()).article != null);
        return home;
    }

    /** Builds and shows the screen that an Intent names (null: the screen's own). */
    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** The screen that the given one started last, built from its Intent. */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return start(screen, intent);
    }

    /** Moves a screen built here to the background (paused and stopped). */
    static void hide(Activity screen) {
        for (ActivityController<?> controller : started) {
            if (controller.get() == screen) {
                controller.pause().stop();
            }
        }
    }

    /** Closes the screens built here, newest first, and stops the server stand-in. */
    static void tearDown() {
        for (int i = started.size() - 1; i >= 0; i--) {
            try {
                started.get(i).pause().stop().destroy();
            } catch (RuntimeException closed) {
                // a screen that closed itself already
            }
        }
        started.clear();
        PublisherServer.stop();
    }

    /** The texts of the visible text views under root, in layout order. */
    static void collectTexts(View root, List<String> out) {
        if (root.getVisibility() != View.VISIBLE) {
            return;
        }
        if (root instanceof TextView) {
            CharSequence text = ((TextView) root).getText();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }
}
