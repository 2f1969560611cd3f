/*
 * Tasks are equal by document directory alone, so a duplicate task for the same directory matches
 * one already queued. run opens the page map, tries a thumbnail for every page to learn which
 * pages are present, reports that state, then fetches each missing page in order and reports again
 * after each one that yields a thumbnail. A failure on one page is swallowed and does not stop the
 * rest.
 */
package com.obnomex.pdf;

import com.obnomex.pdf.engine.PagesMap;
import com.obnomex.pdf.engine.PdfPage;
import com.obnomex.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the missing pages of one page-per-download document. Page n comes from the URL
 * template with n in its %s slot, as the zip "n.zip" in the document directory, which is unpacked
 * there. After each page the valid pages are broadcast.
 */
final class PpdTask implements Comparable<PpdTask> {

	final PdfPPDService service;
	final File pdfDir;
	final String urlTemplate;

	PpdTask(PdfPPDService service, File pdfDir, String urlTemplate) {
		this.service = service;
		this.pdfDir = pdfDir;
		this.urlTemplate = urlTemplate;
	}

	/**
	 * The document open in the reader comes first.
	 */
	@Override
	public int compareTo(PpdTask other) {
		// service.pdfDir is the directory shown in the reader; a task for it sorts first (open
		// against closed gives -1), and two tasks that are both open or both closed compare equal.
		boolean open = pdfDir.equals(service.pdfDir);
		boolean otherOpen = other.pdfDir.equals(service.pdfDir);
		return open == otherOpen ? 0 : (open ? -1 : 1);
	}

	@Override
	public boolean equals(Object o) {
		// Only pdfDir counts, so a second task with another URL template still matches the first.
		return o instanceof PpdTask && ((PpdTask) o).pdfDir.equals(pdfDir);
	}

	@Override
	public int hashCode() {
		return pdfDir.hashCode();
	}

	final void run() {
		PagesMap map = PdfPPDService.openPdfDocument(pdfDir);
		// Without a page map nothing is downloaded or broadcast.
		if (map == null) {
			return;
		}
		for (int i = 0; i < map.getPageCount(); i++) {
			// Every page's thumbnail is attempted before getPageDone is read, and those flags are
			// sent as the starting state.
			map.getPage(i).makeThumb();
		}
		service.sendValidPages(pdfDir, map.getPageDone());
		for (int i = 0; i < map.getPageCount(); i++) {
			if (!map.getPageDone()[i]) {
				PdfPage page = map.getPage(i);
				// A page is reported only when both the download and its thumbnail succeed; a
				// failed page stays false and is not retried in this run.
				if (download(page.getPageNumber()) && page.makeThumb()) {
					service.sendValidPages(pdfDir, map.getPageDone());
				}
			}
		}
	}

	private boolean download(int pageNumber) {
		File zip = PdfPPDService.getZipFile(pdfDir, pageNumber);
		try {
			// The page number as text fills the template's %s, e.g. page 3 in a template ending
			// "/%s.zip" requests "/3.zip".
			HttpURLConnection c = (HttpURLConnection) new URL(String.format(urlTemplate,
					Integer.toString(pageNumber))).openConnection();
			try {
				// Any status other than 200 counts as a failure for this page.
				if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return false;
				}
				copy(c.getInputStream(), new FileOutputStream(zip));
			} finally {
				c.disconnect();
			}
			// The unzip result becomes the result of the download.
			return FileUtils.unzip(zip, pdfDir, true);
		} catch (Throwable t) {
			return false;
		} finally {
			// The zip is deleted on every path, success or failure, so only the unpacked page
			// stays in the directory.
			zip.delete();
		}
	}

	/**
	 * copyEntry closes the output and this closes the input, so both streams are closed even when
	 * the copy throws.
	 */
	private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
		try {
			copyEntry(in, out);
		} finally {
			in.close();
		}
	}

	private static void copyEntry(InputStream in, OutputStream out) throws java.io.IOException {
		try {
			byte[] buf = new byte[8192];
			int n;
			// Copies in 8 KB chunks until read signals end of stream.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		} finally {
			out.close();
		}
	}
}
