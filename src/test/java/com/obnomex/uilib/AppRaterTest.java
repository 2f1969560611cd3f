/*
 * Drives AppRater's static rate prompt through simulated app starts on one Robolectric activity.
 * startSession uses reflection to reset the private static configured flag and interaction count,
 * then calls init again, so stored preferences carry over while the per-start counters begin from
 * zero. Each test reaches the prompt in the second start, answers it with one button, and checks
 * whether a later start brings a new dialog. getLatestAlertDialog keeps returning the last dialog
 * shown, so assertSame with the earlier dialog means no new one appeared.
 */
package com.obnomex.uilib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppRaterTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/** A new start of the app: init reads the stored state again, nothing is counted yet. */
	private void startSession() throws Exception {
		for (String name : new String[] { "configured", "userInteractions" }) {
			Field f = AppRater.class.getDeclaredField(name);
			f.setAccessible(true);
			// The Object casts pick a boxed Boolean false for configured and a boxed Integer 0 for
			// userInteractions.
			f.set(null, name.equals("configured") ? (Object) false : (Object) 0);
		}
		AppRater.init(activity, 5, 0);
	}

	/** Five interactions; returns the rate dialog they brought up, or the one shown before. */
	private AlertDialog interact() {
		for (int i = 0; i < 5; i++)
			AppRater.onUserInteraction(activity);
		// Running the main looper lets a dialog posted by the interactions actually show.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private AlertDialog promptInSecondSession() throws Exception {
		startSession();
		// In the first start, five interactions must bring no dialog; the check comes later, as
		// before being null.
		AlertDialog before = interact();
		startSession();
		AlertDialog dialog = interact();
		assertSame(null, before);
		assertNotNull(dialog);
		return dialog;
	}

	private void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void promptsInALaterSessionAndNotAgainAfterNo() throws Exception {
		AlertDialog dialog = promptInSecondSession();
		click(dialog, AlertDialog.BUTTON_NEGATIVE);
		startSession();
		assertSame(dialog, interact());
	}

	@Test
	public void rateOpensTheStorePageAndEndsThePrompts() throws Exception {
		AlertDialog dialog = promptInSecondSession();
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		Intent store = shadowOf(activity).getNextStartedActivity();
		// Rate must open the store page for this app's own package.
		assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
		startSession();
		assertSame(dialog, interact());
	}

	@Test
	public void laterPromptsAgainOnceItsTimeHasPassed() throws Exception {
		AlertDialog dialog = promptInSecondSession();
		click(dialog, AlertDialog.BUTTON_NEUTRAL);
		startSession();
		assertSame(dialog, interact());
		// ten days on
		activity.getSharedPreferences("rpspstore", 0).edit()
				.putLong("timeToAllowMs", System.currentTimeMillis() - 1).commit();
		// The preference written just before moves timeToAllowMs to one millisecond in the past,
		// so this start finds the wait over and shows a fresh dialog.
		startSession();
		assertNotSame(dialog, interact());
	}
}
