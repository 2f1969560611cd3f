/*
 * Checks the document engine's rules against a stub document whose pages have fixed sizes and draw
 * nothing. It covers a document file without an extension being left intact while its thumbnails
 * go beside it, how pages are sized and laid out on a 320×470 surface, how a preview range limits
 * which pages count and which start pages showDocument accepts, and the order in which tile render
 * tasks are queued around the current page. Each test starts with a fresh activity, surface,
 * animation params and DocViewEngine, after clearing the shared RenderThread instance.
 */
package com.obnomex.doc.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.SurfaceView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * BitmapSurfaceShadow gives the SurfaceView built in setUp a holder that can actually be drawn
 * into.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = BitmapSurfaceShadow.class)
public class DocEngineRulesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A document of pages of the given sizes that draws nothing. */
	static final class SizedDocument extends DocumentRenderer {
		/**
		 * Width and height per page, indexed by page number; the array's length is the page count.
		 */
		final int[][] sizes;

		SizedDocument(File file, int[]... sizes) {
			this.sizes = sizes;
			// Thumbnails are keyed on the document's file path; the first test checks that this
			// yields a file named doc.thumbs beside the document.
			this.thumbs = new ThumbsStore(file.getPath());
		}

		@Override protected boolean canLoad() { return true; }
		@Override protected int getPageCount() { return sizes.length; }
		@Override protected int getPageWidth(int i) { return sizes[i][0]; }
		@Override protected int getPageHeight(int i) { return sizes[i][1]; }
		/**
		 * Zoom is width over height, so the 1200×1600 first page from load gives 0.75, the same as
		 * a 600×800 page.
		 */
		@Override protected float getZoom(int i) { return (float) sizes[i][0] / sizes[i][1]; }
		@Override protected boolean isPageChangeAllowed() { return true; }
		@Override protected boolean isPrimaryReady() { return true; }
		@Override protected boolean isSharpReady() { return true; }
		@Override protected void renderPage(int page, Bitmap b, int fw, int fh, int l, int t, int w, int h) { }
		@Override public void close() { }
	}

	private Activity activity;
	private SurfaceView surface;
	private AnimationParams params;
	private DocViewEngine engine;

	@Before
	public void setUp() {
		// RenderThread keeps a static instance; clearing it makes each test get its own thread and
		// task queue instead of an earlier test's.
		RenderThread.instance = null;
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		surface = new SurfaceView(activity);
		params = new AnimationParamsBuilder(activity.getWindowManager().getDefaultDisplay()).setTitle("p").build();
		engine = new DocViewEngine(surface, params, null);
	}

	private SizedDocument load(int pages) throws Exception {
		int[][] sizes = new int[pages][];
		// Page 0 is twice the size of the others, 1200×1600 against 600×800, so the layout test
		// can show that pages are scaled to the second page's height.
		sizes[0] = new int[] { 1200, 1600 };
		for (int i = 1; i < pages; i++)
			sizes[i] = new int[] { 600, 800 };
		SizedDocument doc = new SizedDocument(new File(folder.getRoot(), "doc.pdf"), sizes);
		assertTrue(doc.loadDocument(params));
		return doc;
	}

	/** A document named without an extension keeps its own file; the thumbnails go beside it. */
	@Test
	public void documentWithoutExtensionKeepsItsFile() throws Exception {
		File file = folder.newFile("doc");
		byte[] content = "%PDF-1.4 document".getBytes("US-ASCII");
		Files.write(file.toPath(), content);
		assertTrue(new SizedDocument(file, new int[] { 600, 800 }).loadDocument(params));
		// Comparing the bytes after loading shows that the loader neither rewrote nor replaced the
		// file that has no extension.
		assertTrue(Arrays.equals(content, Files.readAllBytes(file.toPath())));
		assertTrue(new File(folder.getRoot(), "doc.thumbs").isFile());
	}

	@Test
	public void pagesTakeTheSecondPagesHeightAndLieSideBySide() throws Exception {
		SizedDocument doc = load(3);
		// Page 0 reports 600×800 although it was declared 1200×1600: it is scaled to page 1's
		// height of 800 while keeping its 3:4 shape, giving a width of 1200 × 800 / 1600 = 600.
		assertEquals(800, doc.getPage(0).getPageHeight());
		assertEquals(600, doc.getPage(0).getPageWidth());
		((BitmapSurfaceShadow) Shadow.extract(surface)).holder.create(320, 470);
		engine.showDocument(doc, 0, -1, -1, false);
		engine.stop();
		Rect first = doc.getPage(0).getViewRect();
		Rect second = doc.getPage(1).getViewRect();
		// the page fits the screen's width, the next one follows after a 30 px gap
		assertEquals(320, first.width());
		assertEquals(first.right + 30, second.left);
		assertEquals(first.top, second.top);
		assertEquals(first.height(), second.height());
	}

	@Test
	public void previewRangeBoundsThePages() throws Exception {
		SizedDocument doc = load(4);
		boolean[] inRange = new boolean[4];
		for (int i = 0; i < 4; i++)
			inRange[i] = new PageProps(doc.getPage(i), 1, 2).isInRange();
		assertEquals("[false, true, true, false]", Arrays.toString(inRange));
		assertTrue(new PageProps(doc.getPage(3), 1, -1).isInRange());
		try {
			// Start page 3 lies outside the range 1..2, so showDocument must throw
			// IllegalArgumentException.
			engine.showDocument(doc, 3, 1, 2, false);
			fail("a start page outside the range is refused");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void currentPageRendersFirstThenItsNeighboursByDistance() throws Exception {
		SizedDocument doc = load(6);
		// The document and pages are set on the engine directly rather than through showDocument,
		// and each page is scaled for a 320×470 view by hand, so no surface or layout step is
		// involved.
		doc.setController(engine);
		engine.document = doc;
		engine.pages = doc.getPages();
		for (PdfPage page : engine.pages)
			page.computeScale(params, new Rect(0, 0, 320, 470));
		// allocateTiles returns 4 here, and that count limits how many pages get tasks when page 2
		// is prioritized below.
		assertEquals(4, doc.allocateTiles(engine.pages[1], params));
		engine.state.viewRect.set(0, 0, 320, 470);

		// Prioritizing around page 2 queues render tasks on the shared RenderThread; the test
		// reads them back instead of running them.
		doc.getTilePool().prioritize(engine.pages[2], engine.state);

		// The task queue is a private field, so it is read through reflection; renaming that field
		// in RenderThread breaks this test.
		Field f = RenderThread.class.getDeclaredField("tasks");
		f.setAccessible(true);
		List<PriorityTask> tasks = new ArrayList<PriorityTask>((Collection<PriorityTask>) f.get(RenderThread.getInstance()));
		// Tasks sort in PriorityTask's natural order, lowest priority number first, which is why
		// the expected list opens with priority 0.
		Collections.sort(tasks);
		List<String> order = new ArrayList<String>();
		for (PriorityTask t : tasks)
			order.add(((PdfPage) ((Tile) t).getOwner()).getPageIndex() + ":" + t.priority);
		// the page itself, its mid tile, the pages next to it, then the one after those; four
		// page tiles, so page 0 gets none
		assertEquals("[2:0, 2:1, 4:5]", "[" + order.get(0) + ", " + order.get(1) + ", " + order.get(4) + "]");
		// Pages 1 and 3 share priority 4, so their relative order after sorting is not fixed;
		// their labels are sorted before the comparison.
		List<String> neighbours = new ArrayList<String>(order.subList(2, 4));
		Collections.sort(neighbours);
		assertEquals("[1:4, 3:4]", neighbours.toString());
		assertFalse(doc.getPage(0).hasOverlayTask());
	}
}
