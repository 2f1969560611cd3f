/*
 * Exercises MediaCache's reading of an issue's media.json into per-page MediaItem lists and of
 * icons.json into icons, using files written under the application cache directory. The first test
 * also follows a LinkMedia from tap to VIEW intent and traces its bounds from page units to units
 * relative to the visible area. The second test checks two cases: a media entry without a type is
 * passed over without failing the whole load, and an icon with an unknown position draws nothing.
 */
package com.obnomex.p4p.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import com.obnomex.p4p.TestApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class MediaBundleTest {

	/**
	 * Creates any missing parent folders first, because test files sit in nested folders such as
	 * media/42 that do not exist yet.
	 */
	private static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** media.json becomes page items; a link tap opens its URL; icons come from icons.json. */
	@Test
	public void bundleParsesAndLinkTapOpensUrl() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File root = new File(app.getCacheDir(), "mediatest");
		File issueDir = new File(root, "media/42");
		write(new File(issueDir, "media.json"), "{\"1\":["
				+ "{\"media_type\":\"url\",\"x\":10,\"y\":20,\"width\":100,\"height\":50,\"page\":1,\"media_source\":\"http://example.org/x\"},"
				+ "{\"media_type\":\"pdf_page\",\"x\":0,\"y\":0,\"width\":10,\"height\":10,\"page\":1,\"goToPage\":5}]}");
		// icons.json sits in an icons folder beside the media folder, which is the folder later
		// passed to MediaCache.init.
		write(new File(root, "icons/icons.json"), "[{\"media_type\":\"url\",\"resolution\":\"Retina\",\"position\":\"top-left\",\"icon\":\"url.png\"}]");

		MediaList list = MediaCache.loadMediaBundle(issueDir);
		// The JSON page key "1" is read into index 0; index 1 has no entry and gives null rather
		// than an empty list.
		List<MediaItem> items = list.getMediaItems(0);
		assertEquals(2, items.size());
		assertNull(list.getMediaItems(1));
		// goToPage is one-based in the file and zero-based in the item, so 5 becomes 4.
		assertEquals(4, ((GoToPageMedia) items.get(1)).getTargetPage());

		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		LinkMedia link = (LinkMedia) items.get(0);
		assertTrue(link.openLink(screen));
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("http://example.org/x", started.getDataString());

		// bounds on a 768x1024 page, then relative to a visible area starting at (5, 5)
		RectF page = link.scaleBounds(768, 1024);
		// Worked: x 10, y 20, width 100 and height 50 give left 10, top 20, right 10 + 100 = 110
		// and bottom 20 + 50 = 70 on this 768x1024 page.
		assertEquals(new RectF(10, 20, 110, 70), page);
		// Subtracting the visible area's origin (5, 5) from each edge gives (5, 15, 105, 65).
		assertEquals(new RectF(5, 15, 105, 65), link.offsetBounds(page, new Rect(5, 5, 500, 500)));

		MediaCache.init(new File(root, "media"));
		assertNotNull(MediaCache.getInstance().getIcon("url", true));
		// The only icon entry has resolution Retina, and a request with false finds nothing.
		assertNull(MediaCache.getInstance().getIcon("url", false));
	}

	/** An entry without a type is passed over and the page keeps its other media; an icon at an unknown position draws nothing. */
	@Test
	public void untypedEntryAndUnknownIconPositionArePassedOver() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File root = new File(app.getCacheDir(), "mediatest2");
		File issueDir = new File(root, "media/42");
		write(new File(issueDir, "media.json"), "{\"1\":[{\"x\":0,\"y\":0,\"width\":10,\"height\":10,\"page\":1},"
				+ "{\"media_type\":\"url\",\"x\":10,\"y\":20,\"width\":100,\"height\":50,\"page\":1,\"media_source\":\"http://example.org/x\"}]}");
		assertEquals(1, MediaCache.loadMediaBundle(issueDir).getMediaItems(0).size());

		write(new File(root, "icons/icons.json"), "[{\"media_type\":\"url\",\"resolution\":\"Retina\",\"position\":\"middle\",\"icon\":\"url.png\"}]");
		// A real PNG is copied in so the icon bitmap can load, which leaves the position "middle"
		// as the only reason draw can return false.
		Files.copy(new File("src/main/res/drawable/media_placeholder.png").toPath(), new File(root, "icons/url.png").toPath());
		MediaCache.init(new File(root, "media"));
		Bitmap page = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		assertFalse(MediaCache.getInstance().getIcon("url", true).draw(new Canvas(page), new RectF(0, 0, 100, 100)));
	}
}
