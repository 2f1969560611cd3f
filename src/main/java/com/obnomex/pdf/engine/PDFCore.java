/*
 * Wraps a native PDF library. open reads the page count and builds one PageView per page with its
 * native size. drawPage renders page regions into bitmaps, and setOpen(false) releases the native
 * file. It remembers the selected page so that drawing that page uses the selected-page native
 * call. When built with a PdfDocument listener, recent pages go to the listener and all selection
 * and drawing use page 0. Search and passwords are not supported.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;

import java.io.File;

import com.obnomex.pdf.engine.search.SearchListener;
import com.obnomex.pdf.engine.search.SearchRequest;

public class PDFCore implements PdfSource {

	static {
		pixelCacheReady = false;
		// The library must be loaded before setupPixelCache, since that method is native; its
		// result is kept in pixelCacheReady.
		System.loadLibrary("pdf");
		pixelCacheReady = setupPixelCache(48);
		docId = -1;
	}

	private long handle;
	private int pageCount;
	private PageView[] pages;
	private int currentPage = -1;
	private String path;
	private String name;
	private File directory;
	private File file;
	private static boolean pixelCacheReady;

	private int cacheSize =  16;

	private PdfDocument listener = null;

	private native int openFile(String filename, int cacheKb);
	private native void releaseFile();
	private native int getPageWidth(int page);
	private native int getPageHeight(int page);
	private native boolean renderPage(int page, Bitmap bitmap, int x0, int y0, int x1, int y1, int width, int height);
	private native boolean renderSelectedPage(Bitmap bitmap, int x0, int y0, int x1, int y1, int width, int height);
	private native void selectPage(int page);
	private static native boolean setupPixelCache(int size);

	/**
	 * Document name is the parent folder name plus ".pdf", and the native cache size is 16.
	 */
	public PDFCore(PdfDocument listener, File file, int chunk) {
		this.file = file;
		path = file.getAbsolutePath();
		directory = this.file.getParentFile();
		name = directory.getName() + ".pdf";
		cacheSize = 16;
		this.listener = listener;
	}

	public PDFCore(String path, int chunk) {
		this.path = path;
		this.file = new File(path);
		directory = file.getParentFile();
		// docId comes from the folder name up to its first dot, so "123.x" gives 123; a
		// non-numeric name leaves docId unchanged. The native cache size is 64.
		name = directory.getName();
		if (name.indexOf('.') > 0) {
			name = name.substring(0, name.indexOf('.'));
		}
		try {
			docId = Integer.parseInt(name);
		} catch (Throwable t) {}
		name += ".pdf";
		cacheSize = 64;
	}

	@Override
	public final synchronized boolean open() {
		try {
			// cacheSize goes to the native side as cacheKb. A count of zero or less returns false
			// and leaves pages unchanged.
			if ((pageCount = openFile(path, cacheSize)) > 0) {
				pages = new PageView[pageCount];
				for (int i=0; i<pageCount; i++) {
					pages[i] = new PageView(this, i, getPageWidth(i), getPageHeight(i));
				}
				return true;
			}
		} catch (Throwable t) {}
		return false;
	}

	@Override
	public final int getPageCount() {
		return pageCount;
	}

	@Override
	public final PageView getPage(int page) {
		// Null before open or after close; the index is not range-checked.
		return pages==null ? null : pages[page];
	}

	@Override
	public final synchronized void setOpen(boolean open) {
		// Only closing does anything; opening happens only through open().
		if (!open) {
			releaseFile();
			pages = null;
			pageCount = -1;
			currentPage = -1;
		}
	}

	@Override
	public final PageView[] getPages() {
		return pages;
	}

	@Override
	public final String getPath() {
		return path;
	}

	@Override
	public final synchronized void addRecentPage(int pageNum) {
		if (hasListener()) {
			// In listener mode the page is reported to the listener, and native selection then
			// always uses page 0.
			listener.addRecentPage(pageNum);
			pageNum = 0;
		}
		if (currentPage != pageNum) {
			selectPage(pageNum);
			currentPage = pageNum;
		}
	}

	@Override
	public final synchronized void drawPage(int page, Bitmap bitmap, int pageW, int pageH, int px0, int py0, int px1, int py1) {
		// Listener mode always renders native page 0.
		if (hasListener()) page = 0;
		if (page == currentPage) {
			renderSelectedPage(bitmap, pageW, pageH, px0, py0, px1, py1);
		} else {
			renderPage(page, bitmap, pageW, pageH, px0, py0, px1, py1);
		}
	}

	public static int docId;

	@Override
	public final SearchRequest startSearch(String query, SearchListener listener) {
		return null;
	}

	@Override
	public final boolean isAvailable() {
		return false;
	}

	@Override
	public final boolean needsPassword() {
		return false;
	}

	private boolean hasListener() {
		return listener != null;
	}

	@Override
	public final File getFile() {
		// Returns the containing directory, not the PDF file itself.
		return directory;
	}
}
