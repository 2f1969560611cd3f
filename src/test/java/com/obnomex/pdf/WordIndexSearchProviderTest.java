/*
 * Checks WordIndexSearchProvider against a two-page PDF whose second page has a hand-written word
 * index. The reader is registered and opened first so its static document exists, then the
 * provider searches page by page.
 */
package com.obnomex.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.obnomex.pdf.engine.search.SearchResult;
import com.obnomex.pdf.engine.search.WordIndexSearchProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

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
public class WordIndexSearchProviderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Matches ignore case, may span words, overlap, and each keeps the word rects it covers. */
	@Test
	public void searchPageFindsEveryMatch() throws Exception {
		// Resets the reader's static state so no document from an earlier test remains.
		ReaderFixture.register();
		File pdf = ReaderFixture.writePdf(new File(tmp.getRoot(), "9/9.pdf"), ReaderFixture.A4, ReaderFixture.A4);
		// The test expects this file, named 2, to serve page index 1; page 0 gets no index.
		File index = new File(pdf.getParentFile(), "wordindex/2.json");
		index.getParentFile().mkdirs();
		Files.write(index.toPath(), ("{\"pageWidth\":595,\"pageHeight\":842,\"words\":["
				+ "{\"t\":\"Aaa\",\"x1\":\"10\",\"y1\":\"800\",\"x2\":\"60\",\"y2\":\"780\"},"
				+ "{\"t\":\"bar\",\"x1\":\"70\",\"y1\":\"800\",\"x2\":\"120\",\"y2\":\"780\"}]}").getBytes(StandardCharsets.UTF_8));
		// Opening sets the document the provider is built from, so it must precede building the
		// provider.
		ReaderFixture.open(PdfFiles.open(RuntimeEnvironment.getApplication(), pdf));

		WordIndexSearchProvider provider = new WordIndexSearchProvider(pdf.getParentFile(), PdfReaderActivity.getDocument());
		assertTrue(provider.isAvailable());
		// "AA" matches "Aaa" ignoring case and overlapping, at offsets 0 and 1, giving two
		// results.
		List<SearchResult> aa = provider.searchPage(1, "AA");
		assertEquals(2, aa.size());
		// The words read as "Aaa bar", so "a ba" spans both words in one result.
		List<SearchResult> across = provider.searchPage(1, "a ba");
		assertEquals(1, across.size());
		assertEquals(1, across.get(0).getPage().getIndex());
		assertEquals(0, provider.searchPage(0, "bar").size());
		assertEquals(0, provider.searchPage(5, "bar").size());
	}
}
