/*
 * Shows one document page in a PdfView and answers that view's callbacks: page layout, media
 * links, tile manager and scroll state, mostly by asking the PdfReaderActivity singleton. Pager
 * events set the view's leading flag by comparing page indices and request redraws. pdfView is
 * null until onCreateView, and every method that touches it checks for that first.
 */
package com.obnomex.pdf.engine;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obnomex.p4p.media.MediaItem;
import com.obnomex.p4p.media.MediaList;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.TileCallbacks;
import com.obnomex.resources.LayoutIds;
import com.obnomex.resources.ViewIds;

import java.util.List;

public class PdfViewPageFragment extends PageFragment implements TileCallbacks, PdfViewContract {

    private final static String TAG = PdfViewPageFragment.class.getSimpleName();

    /**
     * Used when the framework recreates the fragment; pageIndex then stays -2 and currentPage
     * stays null.
     */
    public PdfViewPageFragment() {

    }

    PdfView pdfView;
    MediaList pageSource;

    /**
     * Reads the media list and the page from the activity singleton, so that activity must already
     * exist.
     */
    public PdfViewPageFragment(final int index) {
        pageIndex = index;
        pageSource = PdfReaderActivity.getInstance().getMediaList();
        currentPage = getLayout();
    }

    @Override
    public final void invalidateView() {
        if (this.pdfView != null) this.pdfView.postInvalidate();
    }

    @Override
    public final void onScrollStop() {
        // Redrawn once the drag has ended, so the sharp tiles of the new area are requested.
        scheduleInvalidate(0);
    }

    @Override
    public final boolean isZoomed() {
        return this.pdfView != null && this.pdfView.isZoomed();
    }

    @Override
    public final boolean isDisplayReady() {
        return this.pdfView != null && this.pdfView.isReady();
    }

    public final void scrollForward() {
        if (this.pdfView != null) this.pdfView.scrollForward();
    }

    public final void scrollBack() {
        if (this.pdfView != null) this.pdfView.scrollBack();
    }

    @Override
    public final View onCreateView(
            final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        View v = inflater.inflate(LayoutIds.pdfViewPage, container, false);
        this.pdfView = (PdfView) v.findViewById(ViewIds.pdfView);
        this.pdfView.setCallbacks(this);
        // isFlinging makes the same current-page check against the page captured at construction,
        // so either match sets leading.
        this.pdfView.setLeading(PdfReaderActivity.getInstance().getCurrentPage() == this.getLayout() || this.isFlinging());
        return v;
    }

    @Override
    public final PdfViewPage getLayout() {
        PdfViewPage page = PdfReaderActivity.getInstance().getPageAt(this.pageIndex);
        // Custom pages count as having no layout here.
        return page == null || page.isCustomPage() ? null : page;
    }

    @Override
    public final List<MediaItem> getPageLinks(final int pageNo) {
        // The media list is fetched again if it was not available at construction.
        if (pageSource == null) {
            pageSource = PdfReaderActivity.getInstance().getMediaList();
        }
        return pageSource == null ? null : pageSource.getMediaItems(pageNo);
    }

    @Override
    public final void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The page this fragment was built for: after an insert or removal getLayout() may name
        // another entry at the same index while the old fragment still attaches.
        PdfViewPage page = this.currentPage;
        if (page == null) return;
        // Thumbnails are requested for each half of the page that exists.
        if (page.left != null) PdfReaderActivity.getInstance().getTileManager().requestThumbTile(page.left.getIndex(), this);
        if (page.right != null) PdfReaderActivity.getInstance().getTileManager().requestThumbTile(page.right.getIndex(), this);
    }

    @Override
    public final void onPageSelected(final PageFragment newPage) {
        if (this.pdfView != null) {
            // The view leads when this page's index is above the selected page's index.
            this.pdfView.setLeading(this.pageIndex > newPage.pageIndex);
            pdfView.postInvalidate();
        }
    }

    @Override
    public final void onTileLoaded(final Tile tile) {

    }

    @Override
    public final boolean setSelection(final List<MediaItem> links) {
        return PdfReaderActivity.getInstance().onMediaTap(links);
    }

    @Override
    public final void onNeighbourChanged(final PageFragment newNeighbour) {
        if (this.pdfView != null) {
            this.pdfView.setLeading(this.pageIndex > newNeighbour.pageIndex);
            pdfView.postInvalidate();
            // A second redraw a second later, then a refresh, follow the immediate one.
            pdfView.postInvalidateDelayed(1000);
            pdfView.refresh();
        }
    }

    @Override
    public final void scheduleInvalidate(final int delay) {
        if (this.pdfView != null) this.pdfView.postInvalidateDelayed(delay);
    }

    @Override
    public final boolean isPageReady() {
        return isDisplayReady();
    }

    @Override
    public final PdfPageTileManager getDocument() {
        return PdfReaderActivity.getInstance().getTileManager();
    }

    @Override
    public final boolean isFlinging() {
        // True when the activity's current page is the page this fragment was built for.
        return PdfReaderActivity.getInstance().getCurrentPage() == currentPage;
    }

    @Override
    public final boolean isDrawing() {
        // Counts as drawing while the view is scrolling or zooming.
        return this.pdfView != null && (this.pdfView.isScrolling() || this.pdfView.isZooming());
    }

}
