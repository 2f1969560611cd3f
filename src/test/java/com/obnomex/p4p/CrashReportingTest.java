/*
 * Checks that App.registerCrashReporting, given a screen, installs HockeySDK's ExceptionHandler as
 * the default uncaught-exception handler, using an app whose getTitle returns a 32-character hex
 * id.
 */
package com.obnomex.p4p;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import net.hockeyapp.android.ExceptionHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = CrashReportingTest.HockeyApp.class)
public class CrashReportingTest {

	/** An app with a crash-reporting id. */
	public static class HockeyApp extends TestApp {
		@Override
		public String getTitle(Environment e) { return "0123456789abcdef0123456789abcdef"; }
	}

	/** The home screen's call registers the HockeySDK crash handler. */
	@Test
	public void registerCrashReportingInstallsTheHandler() throws Exception {
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		App.getInstance().registerCrashReporting(screen);
		// Polls up to 100 times, 50 ms apart, idling the main looper each time, because the
		// handler may be installed after the call returns.
		for (int i = 0; i < 100 && !(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);
	}
}
