/*
 * Describes one tile request for a page: its index into the reader's page views, source and target
 * rectangles, quality flag and the resulting bitmap. The listener is held weakly so a pending
 * request does not keep its callback object, such as a recycled row holder, alive.
 */
package com.obnomex.pdf;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.obnomex.pdf.engine.PageView;

import java.lang.ref.WeakReference;

public class PageItem {
	
    protected Rect pageRect;
    protected Rect viewRect;
    protected int pageIndex;
    
    protected PageView page;
    protected int pageWidth;
    protected int pageHeight;
    
    protected WeakReference<TileCallbacks> listener;
    protected boolean highQuality;
    protected Bitmap bitmap;

    public PageItem(final int pageIndex, 
    		final TileCallbacks listener, final boolean highQuality) {
    	
        this.pageIndex = pageIndex;
        
        page = PdfReaderActivity.getPageViews()[pageIndex];
        
        this.listener = new WeakReference<TileCallbacks>(listener);
        this.highQuality = highQuality;
        
        pageRect = new Rect();
        viewRect = new Rect();
    }

    public Bitmap getBitmap() {
    	
        // A recycled bitmap is dropped here, so callers get null rather than an unusable bitmap.
        if (bitmap != null && bitmap.isRecycled())
            this.bitmap = null;
        
        return bitmap;
    }

    public final boolean isHighQuality() {
    	
        return highQuality;
    }

    public final int getPageIndex() {
    	
        return pageIndex;
    }

    public final Rect getViewRect() {
    	
        return viewRect;
    }

    public final Rect getPageRect() {
    	
        return pageRect;
    }
}
