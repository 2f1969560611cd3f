package com.obnomex.pdf;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: writes small PDF files, registers the reader screens as the apps do, and opens a
 * file in the reader the way P4PActivity does (PdfFiles.open, then the started intent).
 */
final class ReaderFixture {

	/** An upright and a lying page size in points. */
	static final int[] A4 = { 595, 842 };
	static final int[] A4_LANDSCAPE = { 842, 595 };

	/**
	 * A minimal valid PDF whose page tree inherits the first size and gives each other size its
	 * own MediaBox.
	 */
	static File writePdf(File file, int[]... sizes) throws Exception {
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		int n = sizes.length;
		int[] offsets = new int[n + 3];
		StringBuilder kids = new StringBuilder();
		for (int i = 0; i < n; i++) {
			kids.append(i + 3).append(" 0 R ");
		}
		offsets[1] = pdf.length();
		pdf.append("1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
		offsets[2] = pdf.length();
		pdf.append("2 0 obj\n<< /Type /Pages /Kids [").append(kids).append("] /Count ").append(n)
				.append(" /MediaBox [0 0 ").append(sizes[0][0]).append(' ').append(sizes[0][1]).append("] >>\nendobj\n");
		for (int i = 0; i < n; i++) {
			offsets[i + 3] = pdf.length();
			pdf.append(i + 3).append(" 0 obj\n<< /Type /Page /Parent 2 0 R");
			if (sizes[i] != sizes[0]) {
				pdf.append(" /MediaBox [0 0 ").append(sizes[i][0]).append(' ').append(sizes[i][1]).append(']');
			}
			pdf.append(" >>\nendobj\n");
		}
		int xref = pdf.length();
		pdf.append("xref\n0 ").append(n + 3).append("\n0000000000 65535 f \n");
		for (int i = 1; i < n + 3; i++) {
			pdf.append(String.format("%010d 00000 n \n", offsets[i]));
		}
		pdf.append("trailer\n<< /Size ").append(n + 3).append(" /Root 1 0 R >>\nstartxref\n").append(xref)
				.append("\n%%EOF\n");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
		out.close();
		return file;
	}

	/** Registers the reader screens as FaktApplication does, with a fresh reader state. */
	static void register() {
		PdfReaderActivity.document = null;
		PdfReaderActivity.bookmarks = null;
		PdfReaderActivity.mediaList = null;
		PdfReaderActivity.searchAdapter = null;
		PdfReaderActivity.tileManager = null;
		ReaderRouter router = new ReaderRouter(RuntimeEnvironment.getApplication(), PdfReaderActivity.class);
		router.setIndexActivity(PdfIndexActivity.class);
		router.setArticleActivity(PdfArticleViewActivity.class);
		router.setHtml5Activity(PdfHTML5Activity.class);
		router.register();
	}

	/** Opens the viewer and builds the reader from the intent it started; waits for the pages. */
	static PdfReaderActivity open(PdfViewer viewer) throws Exception {
		assertTrue(viewer.open());
		Application app = RuntimeEnvironment.getApplication();
		Intent started = shadowOf(app).getNextStartedActivity();
		final PdfReaderActivity reader = Robolectric.buildActivity(PdfReaderActivity.class, started).setup().get();
		waitFor(() -> reader.pages != null);
		idle();
		return reader;
	}

	static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for at most thirty seconds. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			idle();
		}
	}
}
