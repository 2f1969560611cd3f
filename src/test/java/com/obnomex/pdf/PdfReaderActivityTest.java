package com.obnomex.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.R;
import com.obnomex.p4p.cache.CacheManager;
import com.obnomex.p4p.media.MediaCache;
import com.obnomex.p4p.media.MediaList;
import com.obnomex.pdf.engine.PdfSource;
import com.obnomex.pdf.engine.search.SearchResultAdapter;
import com.obnomex.resources.IdRes;
import com.obnomex.resources.ViewIds;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfReaderActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() {
		ReaderFixture.register();
	}

	private File writePages(int count) throws Exception {
		int[][] sizes = new int[count][];
		for (int i = 0; i < count; i++) {
			sizes[i] = ReaderFixture.A4;
		}
		return ReaderFixture.writePdf(new File(tmp.getRoot(), "42/42.pdf"), sizes);
	}

	private PdfReaderActivity openPages(int count) throws Exception {
		return ReaderFixture.open(PdfFiles.open(RuntimeEnvironment.getApplication(), writePages(count)));
	}

	private static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** Draws the shown page view once, so its media get their place on the page. */
	private static View drawShownPage(PdfReaderActivity reader) {
		View view = reader.pagerAdapter.currentFragment.getView().findViewById(ViewIds.pdfView);
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
		return view;
	}

	private static void tap(View view, float x, float y) {
		long t = android.os.SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** Upright: one page per pager item; turning the pager shows the next page, drawn from its tiles. */
	@Test
	public void readsAndTurnsPages() throws Exception {
		final PdfReaderActivity reader = openPages(3);
		assertEquals(3, reader.getPageCount());
		assertArrayEquals(new int[] { 0 }, reader.getVisiblePhysicalPages());

		reader.viewPager.setCurrentItem(1);
		ReaderFixture.idle();
		assertArrayEquals(new int[] { 1 }, reader.getVisiblePhysicalPages());

		final View view = reader.pagerAdapter.currentFragment.getView().findViewById(ViewIds.pdfView);
		final Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		ReaderFixture.waitFor(() -> {
			view.draw(new Canvas(shot));
			return shot.getPixel(view.getWidth() / 2, view.getHeight() / 2) == Color.WHITE;
		});
	}

	/** Lying down, upright pages pair up; the first and the last page stand alone. */
	@Test
	@Config(qualifiers = "land")
	public void landscapeMakesSpreads() throws Exception {
		PdfReaderActivity reader = openPages(6);
		assertEquals(4, reader.getPageCount());
		assertArrayEquals(new int[] { 0 }, reader.getPageAt(0).getRawIdx());
		assertArrayEquals(new int[] { 1, 2 }, reader.getPageAt(1).getRawIdx());
		assertArrayEquals(new int[] { 3, 4 }, reader.getPageAt(2).getRawIdx());
		assertArrayEquals(new int[] { 5 }, reader.getPageAt(3).getRawIdx());
	}

	/** The page sizes come from the file's MediaBoxes; a fit-page tile is a white page in a grey frame. */
	@Test
	public void fitPageTileIsRenderedFromTheFile() throws Exception {
		File pdf = ReaderFixture.writePdf(new File(tmp.getRoot(), "7/7.pdf"), ReaderFixture.A4,
				ReaderFixture.A4_LANDSCAPE);
		PdfReaderActivity reader = ReaderFixture.open(PdfFiles.open(RuntimeEnvironment.getApplication(), pdf));
		assertTrue(PdfReaderActivity.getPageViews()[0].isPortrait());
		assertTrue(PdfReaderActivity.getPageViews()[1].isLandscape());

		final com.obnomex.pdf.engine.Tile[] done = new com.obnomex.pdf.engine.Tile[1];
		TileCallbacks cb = tile -> done[0] = tile;
		PdfReaderActivity.getTileManager().requestFitPageTile(1, false, true, 200, 140, cb);
		ReaderFixture.waitFor(() -> done[0] != null);
		Bitmap bmp = done[0].getBitmap();
		assertNotNull(bmp);
		assertEquals(200, bmp.getWidth());
		assertEquals(0xFF808080, bmp.getPixel(0, 70));
		assertEquals(Color.WHITE, bmp.getPixel(100, 70));
		// A second request is served from the cache.
		assertEquals(done[0], PdfReaderActivity.getTileManager().requestFitPageTile(1, false, false, 200, 140, cb));
		assertTrue(reader.getPageCount() > 0);
	}

	/** The overlay's page button opens the index; the chosen grid item becomes the shown page. */
	@Test
	public void indexJumpsToTheChosenPage() throws Exception {
		PdfReaderActivity reader = openPages(5);
		reader.requestOverlay();
		reader.findViewById(R.id.overlayIndex).performClick();
		ShadowActivity.IntentForResult request = shadowOf(reader).getNextStartedActivityForResult();
		assertEquals(ReaderOverlay.REQUEST_INDEX, request.requestCode);

		PdfIndexActivity index = Robolectric.buildActivity(PdfIndexActivity.class, request.intent).setup().get();
		assertArrayEquals(new int[] { 0 }, index.selectedPages);
		GridView grid = index.gridView;
		assertEquals(5, grid.getAdapter().getCount());
		grid.performItemClick(null, 3, 3);
		assertEquals(4, shadowOf(index).getResultCode());

		reader.onActivityResult(request.requestCode, 4, null);
		ReaderFixture.idle();
		assertArrayEquals(new int[] { 3 }, reader.getVisiblePhysicalPages());
		assertTrue(!reader.isOverlayShown());
	}

	/** Search runs over the word index; a tap on a hit shows its page and selects it for highlighting. */
	@Test
	public void searchFindsWordAndJumpsToItsPage() throws Exception {
		File pdf = writePages(4);
		write(new File(pdf.getParentFile(), "wordindex/3.json"), "{\"pageWidth\":595,\"pageHeight\":842,\"words\":["
				+ "{\"t\":\"Hello\",\"x1\":\"10\",\"y1\":\"800\",\"x2\":\"60\",\"y2\":\"780\"},"
				+ "{\"t\":\"World\",\"x1\":\"70\",\"y1\":\"800\",\"x2\":\"120\",\"y2\":\"780\"}]}");
		final PdfReaderActivity reader = ReaderFixture.open(PdfFiles.open(RuntimeEnvironment.getApplication(), pdf));
		reader.requestOverlay();
		reader.findViewById(R.id.overlaySearch).performClick();
		((EditText) reader.findViewById(R.id.overlaySearchBox)).setText("lo wor");
		final ListView list = (ListView) reader.findViewById(R.id.overlaySearchList);
		// one hit and the count row
		ReaderFixture.waitFor(() -> list.getAdapter().getCount() == 2);

		View row = list.getAdapter().getView(0, null, list);
		assertEquals("lo world ", ((TextView) row.findViewById(com.obnomex.resources.Widgets.searchResultText)).getText().toString());
		list.performItemClick(row, 0, 0);
		ReaderFixture.idle();
		assertArrayEquals(new int[] { 2 }, reader.getVisiblePhysicalPages());
		SearchResultAdapter adapter = PdfReaderActivity.getSearchAdapter();
		assertEquals(2, adapter.getSelectedResult().getPage().getIndex());
	}

	/** A tap on a go-to-page media of the shown page turns to its target page. */
	@Test
	@Config(application = com.obnomex.p4p.TestApp.class)
	public void pageMediaTapGoesToPage() throws Exception {
		File pdf = writePages(4);
		write(new File(pdf.getParentFile(), "media.json"), "{\"1\":[{\"media_type\":\"pdf_page\",\"x\":0,\"y\":0,"
				+ "\"width\":768,\"height\":1024,\"page\":1,\"goToPage\":4}]}");
		PdfViewer viewer = PdfFiles.open(RuntimeEnvironment.getApplication(), pdf);
		viewer.setHasMedia(true);
		PdfReaderActivity reader = ReaderFixture.open(viewer);
		View view = drawShownPage(reader);
		tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
		ReaderFixture.idle();
		assertArrayEquals(new int[] { 3 }, reader.getVisiblePhysicalPages());
	}

	/** "Save page" stores the shown page in the bookmark group. */
	@Test
	public void savesShownPageAsBookmark() throws Exception {
		CacheManager.init(RuntimeEnvironment.getApplication());
		PdfViewer viewer = PdfFiles.open(RuntimeEnvironment.getApplication(), writePages(3));
		viewer.setCacheKey(CacheManager.buildFileName(3, 42, 1700000000000L));
		final PdfReaderActivity reader = ReaderFixture.open(viewer);
		reader.viewPager.setCurrentItem(1);
		ReaderFixture.idle();
		reader.requestOverlay();
		reader.findViewById(R.id.overlaySavePage).performClick();
		ReaderFixture.waitFor(() -> PdfReaderActivity.getBookmarks().hasId(1));
		assertTrue(!PdfReaderActivity.getBookmarks().hasId(0));
	}

	/** Close ends the reader and releases the open document. */
	@Test
	public void closeReleasesTheDocument() throws Exception {
		PdfReaderActivity reader = openPages(2);
		PdfSource doc = PdfReaderActivity.getDocument();
		reader.layoutCloseReader(null);
		assertTrue(reader.isFinishing());
		assertNull(PdfReaderActivity.getDocument());
		assertNull(doc.getPages());
	}

	/** An article tap opens the article screen on it; an HTML5 item opens its screen when its page shows. */
	@Test
	@Config(application = com.obnomex.p4p.TestApp.class)
	public void articleAndHtml5MediaOpenTheirScreens() throws Exception {
		File pdf = writePages(3);
		write(new File(pdf.getParentFile(), "media.json"), "{\"1\":[{\"media_type\":\"article_html\",\"x\":0,\"y\":0,"
				+ "\"width\":768,\"height\":1024,\"page\":1,\"media_source\":\"[\\\"a1.html\\\"]\"}],"
				+ "\"2\":[{\"media_type\":\"html5\",\"x\":0,\"y\":0,\"width\":10,\"height\":10,\"page\":2,"
				+ "\"media_source\":\"h5.zip\"}]}");
		write(new File(pdf.getParentFile(), "a1.html"), "<html><body>Article</body></html>");
		PdfViewer viewer = PdfFiles.open(RuntimeEnvironment.getApplication(), pdf);
		viewer.setHasMedia(true);
		PdfReaderActivity reader = ReaderFixture.open(viewer);

		assertTrue(reader.onMediaTap(PdfReaderActivity.getMediaList().getMediaItems(0)));
		android.content.Intent article = ReaderFixture.nextStarted(reader);
		ActivityController<PdfArticleViewActivity> articleScreen = Robolectric.buildActivity(PdfArticleViewActivity.class, article).setup();
		PdfArticleViewActivity articles = articleScreen.get();
		assertTrue(!articles.isFinishing());
		ReaderFixture.idle();
		assertNotNull(articles.currentFragment);
		// Turned or restored, the screen brings its article pages back.
		articleScreen.recreate();
		assertTrue(!articleScreen.get().isFinishing());

		reader.viewPager.setCurrentItem(1);
		ReaderFixture.idle();
		android.content.Intent html5 = ReaderFixture.nextStarted(reader);
		assertEquals(PdfHTML5Activity.class.getName(), html5.getComponent().getClassName());
		PdfHTML5Activity screen = Robolectric.buildActivity(PdfHTML5Activity.class, html5).setup().get();
		assertTrue(!screen.isFinishing());
	}

	/** A JSON article takes its image from its own document's folder, also after another document's articles. */
	@Test
	@Config(application = com.obnomex.p4p.TestApp.class)
	public void jsonArticleImagesComeFromTheirOwnDocument() throws Exception {
		PdfReaderActivity reader = openPages(1);
		write(new File(PdfFiles.getDefaultTemplateDirectory(), "index.html"), "<html><body><img src=\"{{image}}\"/></body></html>");
		for (String doc : new String[] { "7", "8" }) {
			File dir = tmp.newFolder(doc);
			write(new File(dir, "media.json"), "{\"1\":[{\"media_type\":\"article_json\",\"x\":0,\"y\":0,\"width\":10,"
					+ "\"height\":10,\"page\":1,\"content\":{\"image\":\"p.png\"}}]}");
			write(new File(dir, "p.png"), "png");
			MediaList store = MediaCache.loadMediaBundle(dir);
			assertTrue(PdfArticleViewActivity.launchArticle(reader, store.getMediaItems(0).get(0), store));
			PdfArticleViewActivity articles = Robolectric.buildActivity(PdfArticleViewActivity.class, ReaderFixture.nextStarted(reader)).setup().get();
			ReaderFixture.idle();
			WebView web = (WebView) ((ViewGroup) articles.findViewById(IdRes.articlePager)).getChildAt(0);
			assertTrue(doc, shadowOf(web).getLastLoadDataWithBaseURL().data.contains(new File(dir, "p.png").getAbsolutePath()));
		}
	}
}
