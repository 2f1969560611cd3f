/*
 * Checks NavigationViewContainer's screen stack: pushing shows the new screen's view and hides the
 * one below, and popping removes the top and shows the previous view again. Screen is a minimal
 * NavigationScreen that keeps one fixed TextView, so views can be compared by identity. Animated
 * pushes and pops get two seconds of main-looper time before the assertions.
 */
package com.obnomex.uilib.clouddialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NavigationViewContainerTest {

	/**
	 * Builds its view once, so getView returns the same instance on every call.
	 */
	static final class Screen extends NavigationScreen {
		final View view;

		Screen(Context context) {
			super(context);
			view = new TextView(context);
		}

		@Override
		public View getView() {
			return view;
		}
	}

	@Test
	public void pushShowsTheNewScreenAndPopReturnsToThePreviousOne() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		NavigationViewContainer container = new NavigationViewContainer(activity);
		activity.setContentView(container);
		Screen first = new Screen(activity);
		Screen second = new Screen(activity);

		// The first push is not animated and the second is, so the animated path is the one being
		// waited for.
		container.push(first, false);
		container.push(second, true);
		// idleFor advances the looper clock two seconds, which runs any delayed animation steps.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(second.getView(), container.getCurrentView());
		assertEquals(View.GONE, first.getView().getVisibility());
		assertEquals(container, second.getContainer());

		container.pop(true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(first.getView(), container.getCurrentView());
		assertEquals(View.VISIBLE, first.getView().getVisibility());
		// After the pop, the second screen's view is removed from the container, not merely
		// hidden.
		assertEquals(1, container.getChildCount());
		// Popping detaches the screen from its container.
		assertNull(second.getContainer());
	}
}
