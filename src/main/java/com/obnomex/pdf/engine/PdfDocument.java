/*
 * Serves a document split into one PDF file per page inside a directory: open reads the page map,
 * builds a PageView per page and creates an LRU cache of per-page cores. PageView asks getPageCore
 * for a page's own source, which is created on first use, kept in openedCores and opened whenever
 * it enters the cache. addRecentPage records the last three distinct pages so getPageCore can
 * refresh them in the cache before loading another. setOpen(false) closes the cached cores and
 * clears the page list.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.SparseArray;

import com.obnomex.pdf.engine.search.SearchListener;
import com.obnomex.pdf.engine.search.SearchRequest;

import java.io.File;

public final class PdfDocument implements PdfSource {

    private PagesMap pagesMap;

    private File file;

    private PageView[] pages;

    private String path;

    private int pageCount;
    private String pageFileFormat;
    private LruCache<Integer, PDFCore> coreCache;
    private int recentIndex = 0;
    /**
     * Three-slot ring of page indexes where -1 marks an empty slot; recentIndex is the next slot
     * to overwrite.
     */
    private int[] recentPages = new int[]{-1, -1, -1};

    /**
     * Every core created so far, kept after eviction so it can be reopened instead of rebuilt.
     */
    private SparseArray<PDFCore> openedCores = new SparseArray<>();
    private boolean[] validPages;

    public PdfDocument(File file) {
        this.file = file;
        this.path = this.file.getAbsolutePath();
        // Per-page files are named "<dir name>.<page number>.pdf"
        StringBuilder format = (new StringBuilder(String.valueOf(this.file.getName()))).append(".%d");
        String suffix = ".pdf";
        this.pageFileFormat = format.append(suffix).toString();
    }

    private synchronized File pageFile(int pageIndex) {
        File result;
        // A null validPages lets every page through; otherwise only flagged pages resolve, and
        // only if the file exists.
        if(this.validPages == null || this.validPages[pageIndex]) {
            File candidate = new File(this.file, String.format(this.pageFileFormat, Integer.valueOf(pageIndex + 1)));
            if(candidate.exists()) {
                result = candidate;
            } else {
                result = null;
            }
        } else {
            result = null;
        }

        return result;
    }

    @Override
    public final SearchRequest startSearch(String query, SearchListener listener) {
        return null;
    }

    @Override
    public final boolean isAvailable() {
        return false;
    }

    @Override
    public final String getPath() {
        return this.path;
    }

    @Override
    public final void addRecentPage(int pageIndex) {
        // Example: starting empty, adding 5, 7 and 9 fills {5,7,9} and wraps recentIndex to 0;
        // adding 7 again changes nothing, and adding 2 then gives {2,7,9}.
        boolean found = false;

        int i;
        for(i = 0; i < this.recentPages.length; ++i) {
            if(this.recentPages[i] == pageIndex) {
                found = true;
            }
        }

        // Ring buffer of the most recently used pages
        if(!found) {
            int[] recent = this.recentPages;
            int slot = this.recentIndex;
            recent[slot] = pageIndex;
            ++this.recentIndex;
            this.recentIndex = this.recentIndex % this.recentPages.length;
        }

    }

    @Override
    public final void drawPage(int pageIndex, Bitmap bitmap, int x, int y, int width, int height, int fullWidth, int fullHeight) {
        // Pixels are rendered through the per-page cores from getPageCore, never through this
        // object.
        throw new IllegalStateException("should not ever get in here..");
    }

    @Override
    public final void setOpen(boolean open) {
        if(!open) {
            if(this.coreCache != null) {
                // remove() is not an eviction, so PdfCoreCache leaves these cores open and each is
                // closed here; iterating a snapshot keeps the loop off the live map.
                for(Integer key : this.coreCache.snapshot().keySet()) {
                    PDFCore cached = this.coreCache.remove(key);
                    if(cached != null) {
                        cached.setOpen(false);
                    }
                }
            }
            this.pages = null;
            this.path = null;
            // After closing, getPage returns null and getPageCount reports -1 until open succeeds
            // again.
            this.pageCount = -1;
        }

    }

    /**
     * The first array fixes the length; later arrays are copied over it and must not be longer.
     */
    public final synchronized void setValidPages(boolean[] valid) {
        if(this.validPages == null) {
            this.validPages = new boolean[valid.length];
        }

        System.arraycopy(valid, 0, this.validPages, 0, valid.length);
    }

    @Override
    public final PageView getPage(int pageIndex) {
        PageView page;
        if(this.pages == null) {
            page = null;
        } else {
            page = this.pages[pageIndex];
        }

        return page;
    }

    @Override
    public final boolean open() {
        // Any failure reading or parsing PagesMap.json, or a map with no pages, leaves the
        // document unopened and returns false.
        boolean opened = false;

        try {
            this.pagesMap = new PagesMap(this.file);
            if(this.pagesMap != null) {
                this.pageCount = this.pagesMap.getPageCount();
                if(this.pageCount > 0) {
                    this.pages = new PageView[this.pageCount];

                    for(int i = 0; i < this.pageCount; ++i) {
                        PdfPage page = this.pagesMap.getPage(i);
                        PageView[] views = this.pages;
                        int width = page.getBox().width();
                        int height = page.getBox().height();
                        views[i] = new PageView(this, i, width, height);
                    }

                    this.coreCache = new PdfCoreCache(this, 4);
                    this.path = this.file.getAbsolutePath();
                    opened = true;
                }
            }
        } catch (Throwable e) {
        }

        return opened;
    }

    @Override
    public final int getPageCount() {
        return this.pageCount;
    }

    public final synchronized PdfSource getPageCore(int pageIndex) {
        // Touch the recent pages so the cache keeps them
        int i;
        // get moves each recent page to the most-recently-used end, so the put further down evicts
        // some other page first; the -1 entries simply miss.
        for(i = 0; i < this.recentPages.length; ++i) {
            this.coreCache.get(Integer.valueOf(this.recentPages[i]));
        }

        PDFCore core = this.coreCache.get(Integer.valueOf(pageIndex));
        if(core == null) {
            core = this.openedCores.get(pageIndex);
            if(core == null) {
                try {
                    File pageFile = this.pageFile(pageIndex);
                    if(pageFile == null) {
                        return null;
                    }
                    // The core is created but not opened here; open() below runs each time a core
                    // enters the cache, including one revived from openedCores after eviction.
                    PDFCore newCore = new PDFCore(this, pageFile, 16);
                    this.openedCores.put(pageIndex, newCore);
                    core = newCore;
                } catch (Throwable e) {
                    core = null;
                }
            }

            if(core != null) {
                // Putting into a full cache evicts the least recently used core, which
                // PdfCoreCache closes.
                this.coreCache.put(Integer.valueOf(pageIndex), core);
                boolean opened = core.open();
                if(!opened) {
                    core.setOpen(false);
                    // A core that cannot open is closed and dropped from the cache but stays in
                    // openedCores, so a later call tries to open it again.
                    this.coreCache.remove(pageIndex);
                    core = null;
                }
            }
        }

        return core;
    }

    @Override
    public final PageView[] getPages() {
        return this.pages;
    }

    @Override
    public final File getFile() {
        return this.file;
    }

    @Override
    public final boolean needsPassword() {
        return false;
    }


}
