/*
 * Drives the full viewer under Robolectric with native graphics. A two-page 600×800 PDF is
 * written, opened through the file opener and shown on a 320×470 bitmap surface, and setup waits
 * until the first page is drawn and no thumbnail slot is free. The tests then simulate touches to
 * turn pages, double-tap to zoom and tap to open the overlay, and they start the overlay and
 * page-export services by hand from the intents the viewer sends. Most checks poll with waitFor,
 * because rendering runs on engine threads while the main looper is idled step by step, and the
 * engine is stopped after each test.
 */
package com.obnomex.doc.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.obnomex.R;
import com.obnomex.pdf.ReaderRouter;
import com.obnomex.pdf.engine.PDFOverlayActivity;
import com.obnomex.pdf.engine.PPDFActivity;
import com.obnomex.pdftest.FileOpenerActivity;
import com.obnomex.uilib.HorizontalListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * The doc-engine viewer as the test app starts it: a PDF opened from the file opener.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = BitmapSurfaceShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocViewerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<PPDFActivity> viewer;
	private PPDFActivity activity;
	private DocViewEngine engine;
	private BitmapSurfaceShadow.Holder screen;
	private Intent overlayRequest;
	/**
	 * Opaque grey ARGB value of a page's frame, as read back both from the surface bitmap and from
	 * an exported PNG.
	 */
	private static final int FRAME = 0xFF808080;

	@Before
	public void open() throws Exception {
		// Dropping the static render thread keeps this viewer's tasks off any queue left behind by
		// an earlier test.
		RenderThread.instance = null;
		new ReaderRouter(app, Activity.class).register();
		File pdf = new File(folder.getRoot(), "issue.pdf");
		FileOutputStream out = new FileOutputStream(pdf);
		// A minimal two-page PDF: a catalog, a page tree whose one 600×800 media box applies to
		// both pages, the two page objects and a trailer naming the root.
		out.write(("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
				+ "2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 600 800] >> endobj\n"
				+ "3 0 obj << /Type /Page /Parent 2 0 R >> endobj\n4 0 obj << /Type /Page /Parent 2 0 R >> endobj\n"
				+ "trailer << /Root 1 0 R >>\n%%EOF\n").getBytes("US-ASCII"));
		out.close();

		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(pdf));
		// The opener is started with a VIEW intent for the file, and its open button starts the
		// viewer; that started intent is taken from the opener to build PPDFActivity.
		FileOpenerActivity opener = Robolectric.buildActivity(FileOpenerActivity.class, view).setup().get();
		opener.findViewById(R.id.openButton).performClick();
		viewer = Robolectric.buildActivity(PPDFActivity.class, shadowOf(opener).getNextStartedActivity());
		activity = viewer.setup().get();
		// The cast to DocViewActivity reaches the engine, so PPDFActivity must remain a
		// DocViewActivity for these tests to run.
		engine = ((DocViewActivity) activity).renderer;
		screen = ((BitmapSurfaceShadow) Shadow.extract(activity.findViewById(R.id.ppdfSurface))).holder;
		// Creating the bitmap only after setup fires surfaceCreated on whatever callbacks the
		// viewer registered while it started.
		screen.create(320, 470);
		// Pixel (0, 235) is the left edge at mid-height of the 470 px screen.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				DocumentRenderer doc = engine.getDocument();
				// the first page's grey frame, drawn from a rendered tile, at the screen's left edge
				return doc != null && doc.getThumbs().findFreeSlot() < 0 && screen.screen.getPixel(0, 235) == FRAME;
			}
		});
	}

	@After
	public void stopEngine() {
		engine.stop();
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		// Polls up to 400 times with a 25 ms sleep, about ten seconds in all, idling the main
		// looper each round so work posted to it runs; the final call is asserted, so a timeout
		// fails the test instead of hanging it.
		for (int i = 0; i < 400 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertTrue(done.call());
	}

	private void touch(View v, int action, long down, long at, float x) {
		// Every event is at y = 235, mid-height, and is timed at the shared down time plus the
		// offset, so a gesture's events share one down time.
		MotionEvent e = MotionEvent.obtain(down, down + at, action, x, 235, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	private PDFOverlayActivity openOverlay() throws Exception {
		View surface = activity.findViewById(R.id.ppdfSurface);
		long down = SystemClock.uptimeMillis();
		// A tap at the screen's middle, x = 160, released after 50 ms.
		touch(surface, MotionEvent.ACTION_DOWN, down, 0, 160);
		touch(surface, MotionEvent.ACTION_UP, down, 50, 160);
		// Advancing 500 ms of looper time lets delayed tap handling on the main looper run before
		// the started activity is looked up.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		ShadowActivity.IntentForResult overlay = shadowOf(activity).getNextStartedActivityForResult();
		// The overlay must be started for a result with this exact request code.
		assertEquals(534432, overlay.requestCode);
		// Kept so that overlayStripPicksThePageToReturnTo can hand the overlay's result back to
		// the viewer with receiveResult.
		overlayRequest = overlay.intent;
		return Robolectric.buildActivity(PDFOverlayActivity.class, overlay.intent).setup().get();
	}

	@Test
	public void opensAndShowsTheDocument() {
		assertEquals(2, engine.getDocument().countPages());
		// the first page fills the screen's width: white inside its frame, the dark background
		// above it
		assertEquals(Color.WHITE, screen.screen.getPixel(160, 235));
		assertEquals(Color.DKGRAY, screen.screen.getPixel(160, 2));
	}

	/** No animation runs, and a parked draw thread waits for the next gesture. */
	private boolean settled() {
		int state = engine.state.getState();
		// State 0 counts as settled only once the render thread is WAITING; any other state that
		// is not ANIMATING counts straight away.
		return state != ViewportState.ANIMATING && (state != 0 || engine.renderThread.getState() == Thread.State.WAITING);
	}

	@Test
	public void turnsPagesAndZooms() throws Exception {
		View surface = activity.findViewById(R.id.ppdfSurface);
		long down = SystemClock.uptimeMillis();
		// A leftward drag from x = 300 in five 56 px steps, 100 ms apart, released at x = 20 after
		// 600 ms: 300 − 5 × 56 = 20, a 280 px swipe across the 320 px screen, which must land on
		// page 1.
		touch(surface, MotionEvent.ACTION_DOWN, down, 0, 300);
		for (int i = 1; i <= 5; i++)
			touch(surface, MotionEvent.ACTION_MOVE, down, i * 100, 300 - i * 56);
		touch(surface, MotionEvent.ACTION_UP, down, 600, 20);
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return engine.getCurrentPage() == 1 && settled(); }
		});

		// The scale is read after the page turn settles, so the zoom check compares against the
		// page's resting scale.
		final float scale = engine.state.getScale();
		down = SystemClock.uptimeMillis();
		// Two taps at the same spot 150 ms apart form a double tap; the wait passes once the scale
		// is more than 1.4 times larger and the view has settled.
		touch(surface, MotionEvent.ACTION_DOWN, down, 0, 160);
		touch(surface, MotionEvent.ACTION_UP, down, 50, 160);
		touch(surface, MotionEvent.ACTION_DOWN, down + 150, 0, 160);
		touch(surface, MotionEvent.ACTION_UP, down + 150, 50, 160);
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return engine.state.getScale() > scale * 1.4f && settled(); }
		});
	}

	@Test
	public void overlayStripPicksThePageToReturnTo() throws Exception {
		PDFOverlayActivity overlay = openOverlay();
		HorizontalListView strip = (HorizontalListView) overlay.findViewById(R.id.overlayPages);
		assertEquals(2, strip.getAdapter().getCount());
		// Clicking the strip's second item selects page index 1.
		strip.performItemClick(strip.getChildAt(1), 1, 1);
		assertTrue(overlay.isFinishing());
		Intent result = shadowOf(overlay).getResultIntent();
		assertEquals("ACT_SELECT_PAGE", result.getAction());

		// The result goes back with the request intent saved by openOverlay, and the viewer is
		// paused and resumed before the test waits for page 1.
		shadowOf(activity).receiveResult(overlayRequest, Activity.RESULT_OK, result);
		viewer.pause().resume();
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return engine.getCurrentPage() == 1; }
		});
	}

	private DocOverlayService startOverlayService() throws Exception {
		// the viewer's request to the overlay service, after the thumbs it asked for page by page
		Intent init = null;
		// Polls the started services for up to 200 rounds until one carries actionInit, skipping
		// the others; it sleeps only when nothing was started, so already queued intents drain
		// without delay.
		for (int i = 0; i < 200 && (init == null || !DocEngineConstants.actionInit.equals(init.getAction())); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			init = shadowOf(app).getNextStartedService();
			if (init == null)
				Thread.sleep(25);
		}
		assertEquals(DocOverlayService.class.getName(), init.getComponent().getClassName());
		// Robolectric's create does not deliver the start intent, so onStartCommand is called by
		// hand with start id 1.
		final DocOverlayService service = Robolectric.buildService(DocOverlayService.class, init).create().get();
		service.onStartCommand(init, 0, 1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return service.getThumbnail(0) != null && service.getThumbnail(1) != null; }
		});
		return service;
	}

	@Test
	public void overlayServiceMakesThumbnails() throws Exception {
		DocOverlayService service = startOverlayService();
		Bitmap thumb = service.getThumbnail(1);
		// A thumbnail's height comes from the thumbnail_height dimension, and a 600×800 page gives
		// a thumbnail narrower than it is tall.
		assertEquals(app.getResources().getDimensionPixelSize(R.dimen.thumbnail_height), thumb.getHeight());
		assertTrue(thumb.getWidth() < thumb.getHeight());
	}

	@Test
	public void bookmarkIsAddedAndRemoved() throws Exception {
		startOverlayService();
		final PDFOverlayActivity overlay = openOverlay();
		assertFalse(overlay.getBookmarks().hasId(0));
		// The bookmark button opens the add panel while the page has no bookmark and the remove
		// panel once it has one, as the second click below shows.
		overlay.findViewById(R.id.overlayBookmark).performClick();
		assertEquals(View.VISIBLE, overlay.findViewById(R.id.overlayAddPanel).getVisibility());
		overlay.findViewById(R.id.overlayAddBookmark).performClick();
		// The add is polled for rather than asserted at once, until the bookmark exists and the
		// add panel is no longer shown.
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return overlay.getBookmarks().hasId(0) && !overlay.findViewById(R.id.overlayAddPanel).isShown(); }
		});

		overlay.findViewById(R.id.overlayBookmark).performClick();
		assertEquals(View.VISIBLE, overlay.findViewById(R.id.overlayRemovePanel).getVisibility());
		overlay.findViewById(R.id.overlayRemoveBookmark).performClick();
		assertFalse(overlay.getBookmarks().hasId(0));
	}

	@Test
	public void exportsAPageAsPngThroughThePageGenService() throws Exception {
		startOverlayService();
		PDFOverlayActivity overlay = openOverlay();
		overlay.findViewById(R.id.overlayExport).performClick();
		// Started services are drained until the page-generation request turns up, skipping the
		// requests started before it.
		Intent request = shadowOf(app).getNextStartedService();
		while (!DocEngineConstants.actionGeneratePage.equals(request.getAction()))
			request = shadowOf(app).getNextStartedService();
		assertEquals(DocPageGenService.class.getName(), request.getComponent().getClassName());
		assertEquals(0, request.getIntExtra("pageGenPageIdx", -1));
		// the page is written where the test may write
		File png = new File(folder.getRoot(), "page.png");
		request.putExtra("pageGenDstFilePath", png.getPath());
		DocPageGenService service = Robolectric.buildIntentService(DocPageGenService.class, request).create().get();
		// onHandleIntent runs directly on the test thread, so the PNG exists once it returns;
		// idling then lets main-looper work, including the toast checked below, run.
		service.onHandleIntent(request);
		shadowOf(Looper.getMainLooper()).idle();

		byte[] bytes = java.nio.file.Files.readAllBytes(png.toPath());
		Bitmap page = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		// The export is 2000 px wide, and 2000 × 800 / 600 = 2666.67, truncated to 2666, keeps the
		// page's 3:4 shape.
		assertEquals(2000, page.getWidth());
		assertEquals(2666, page.getHeight());
		// Column 0 at row 1000 is the page's grey frame, while the centre is white page.
		assertEquals(FRAME, page.getPixel(0, 1000));
		assertEquals(Color.WHITE, page.getPixel(1000, 1000));
		assertEquals("Page gen success", ShadowToast.getTextOfLatestToast());
	}
}
