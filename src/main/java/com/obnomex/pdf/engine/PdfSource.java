/*
 * Contract for page content providers, implemented by PdfDocument and by the per-page cores that
 * getPageCore returns; search comes in through SearchProvider.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;

import com.obnomex.pdf.engine.search.SearchProvider;

import java.io.File;

public interface PdfSource extends SearchProvider {

    String getPath();

    void addRecentPage(int pageIndex);

    void drawPage(int pageIndex, Bitmap bitmap, int x, int y, int width, int height, int fullWidth, int fullHeight);

    void setOpen(boolean open);

    PageView getPage(int pageIndex);

    boolean open();

    int getPageCount();

    PageView[] getPages();

    File getFile();

    boolean needsPassword();
}
