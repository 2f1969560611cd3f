/*
 * Checks how App.dispatchState turns an InitResult status into an alert dialog and what it passes
 * to the current screen. setUp creates a session, zeroes both popup layouts and builds a recording
 * screen that becomes current. dispatch resets the dialog shadow, sets the state, dispatches,
 * idles the main looper and returns the newest dialog's message, or null when no dialog appeared.
 */
package com.obnomex.p4p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.obnomex.resources.ResourceStrings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The init statuses that App.dispatchState turns into dialogs on the current screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class AppDispatchStateTest {

	/** Records what the screen receives. */
	public static class RecordingActivity extends P4PActivity {
		/**
		 * Stays null until onResult runs, so a test can tell whether a status reached the screen
		 * at all.
		 */
		InitResult received;

		@Override
		public void onResult(InitResult result) {
			received = result;
		}
	}

	private App app;
	private RecordingActivity activity;

	@Before
	public void setUp() {
		app = App.getInstance();
		AppSession.initialize(app, "account", "seed");
		// no popups: these states carry no main JSON
		AppConfig.inappPopupLayout = 0;
		AppConfig.helloPopupLayout = 0;
		activity = Robolectric.buildActivity(RecordingActivity.class).setup().get();
	}

	private String dispatch(int status) {
		// Reset first, so that a dialog from an earlier dispatch is not mistaken for this one's.
		ShadowAlertDialog.reset();
		app.setState(new InitResult(status));
		app.dispatchState();
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void statusesBecomeDialogs() {
		// Statuses -1, -1000 and -1001 each map to their own message, and none of them reaches
		// onResult.
		assertEquals(app.getString(ResourceStrings.errorMessage), dispatch(-1));
		assertEquals(app.getString(ResourceStrings.downloadErrorMessage), dispatch(-1000));
		assertEquals(app.getString(ResourceStrings.warningMessage), dispatch(-1001));
		assertNull(activity.received);

		// With firstRun set, status 2 shows the first-run message and passes the session object
		// itself to the screen.
		P4PActivity.firstRun = true;
		assertEquals(app.getString(ResourceStrings.firstRunMessage), dispatch(2));
		assertSame(app.getSession(), activity.received);
		// the first-run notice appears once
		assertNull(dispatch(2));
	}

	/** A screen paused and resumed under a dialog, then stopped, hands the current screen back. */
	@Test
	public void stoppedScreenIsNoLongerCurrent() {
		// A second screen becomes current on setup; once it is stopped, getActivity must return
		// the first screen, built in setUp.
		Robolectric.buildActivity(RecordingActivity.class).setup().pause().resume().pause().stop();
		assertSame(activity, app.getActivity());
	}

	@Test
	public void loadedStateReachesTheScreen() {
		// Status 1 raises no dialog but still reaches the screen.
		assertNull(dispatch(1));
		assertEquals(1, activity.received.getStatus());
	}
}
