package pl.selratec.fakt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingStandIn;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.server.PublisherServer;

/**
 * The host's part for the e-paper app under Robolectric, shared by its launcher and tests: the
 * publisher server stand-in, Play billing bound to its stand-in, the main looper run until a
 * screen has loaded, and the texts a screen shows.
 */
final class FaktHost {
    private FaktHost() {
    }

    /** Starts the server stand-in and binds Play billing to its stand-in. */
    static void setUp() throws Exception {
        PublisherServer.start();
        Application app = RuntimeEnvironment.getApplication();
        InAppBillingStandIn.clearPurchases();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, InAppBillingStandIn.class),
                Robolectric.setupService(InAppBillingStandIn.class).onBind(null));
    }

    /** Runs the main looper (and lets background work finish) until done holds, at most 20 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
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
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity home = controller.get();
        await(() -> ((ArticleTileHolder) home.tile1.getTag()).article != null);
        return home;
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
