package com.obnomex.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.obnomex.pdf.engine.PdfViewPageFragment;
import com.obnomex.resources.ViewIds;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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

	private PdfReaderActivity openPages(int count) throws Exception {
		int[][] sizes = new int[count][];
		for (int i = 0; i < count; i++) {
			sizes[i] = ReaderFixture.A4;
		}
		File pdf = ReaderFixture.writePdf(new File(tmp.getRoot(), "42/42.pdf"), sizes);
		return ReaderFixture.open(PdfFiles.open(RuntimeEnvironment.getApplication(), pdf));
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
}
