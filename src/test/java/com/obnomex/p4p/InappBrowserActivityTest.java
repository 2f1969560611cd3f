/*
 * Follows InappBrowserActivity.start from a plain screen. The intent it starts is used to build
 * the browser, whose title view and web view must show the given title and URL, and closeActivity
 * must finish it.
 */
package com.obnomex.p4p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.obnomex.resources.ViewIdRes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class InappBrowserActivityTest {

	/** A link opens the in-app browser with its title and page; the close button ends it. */
	@Test
	public void startShowsPageAndCloses() {
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		// Port 9 on the loopback address is only a URL string here; the check reads the WebView
		// shadow's last loaded URL, so nothing needs to answer it.
		InappBrowserActivity.start(screen, "http://127.0.0.1:9/page.html", "Impressum", false);
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(InappBrowserActivity.class.getName(), intent.getComponent().getClassName());

		InappBrowserActivity browser = Robolectric.buildActivity(InappBrowserActivity.class, intent).setup().get();
		assertEquals("Impressum", ((TextView) browser.findViewById(ViewIdRes.titleView)).getText().toString());
		assertEquals("http://127.0.0.1:9/page.html", shadowOf((WebView) browser.findViewById(ViewIdRes.webView)).getLastLoadedUrl());

		// closeActivity is called with a null view and must still finish the browser.
		browser.closeActivity(null);
		assertTrue(browser.isFinishing());
	}
}
