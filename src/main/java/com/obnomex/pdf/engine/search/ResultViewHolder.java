/*
 * Holds the views of one search list row and fills them in one of three modes: a loading footer, a
 * result-count footer, or a bound result with thumbnail, page label and preview text. Binding asks
 * the tile manager for a thumbnail, and as the TileCallbacks receiver this holder gets the
 * rendered tile later. It then posts a ThumbnailUpdater to the list so the image is set on the
 * list's thread.
 */
package com.obnomex.pdf.engine.search;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.TileCallbacks;
import com.obnomex.pdf.engine.Tile;

public final class ResultViewHolder implements TileCallbacks {
    protected TextView titleView;
    protected TextView pageView;
    protected ImageView largeThumb;
    protected ImageView smallThumb;
    protected SearchResult result;

    /**
     * The portrait and landscape thumbnails live in separate image views; only one is visible per
     * row.
     */
    public ResultViewHolder(SearchResultAdapter adapter, View view) {
        this.adapter = adapter;
        titleView = (TextView) view.findViewById(com.obnomex.resources.Widgets.searchResultTitle);
        pageView = (TextView) view.findViewById(com.obnomex.resources.Widgets.searchResultText);
        largeThumb = (ImageView) view.findViewById(com.obnomex.resources.Widgets.searchResultThumbPortrait);
        smallThumb = (ImageView) view.findViewById(com.obnomex.resources.Widgets.searchResultThumbLandscape);
    }

    final SearchResultAdapter adapter;

    public void showLoading() {
        try {
            largeThumb.setVisibility(View.GONE);
            smallThumb.setVisibility(View.GONE);
            titleView.setVisibility(View.VISIBLE);
            pageView.setVisibility(View.VISIBLE);
            titleView.setText(com.obnomex.resources.ResourceStrings.searchInProgress);
            // Shows the label of the page the running search is currently scanning.
            pageView.setText(PdfReaderActivity.getInstance().getOverlay().getPageLabel(adapter.highlightPages));
        } catch (Throwable tr) {
        }
    }

    public final void showResultCount(int size)
    {
        try {
            largeThumb.setVisibility(View.GONE);
            smallThumb.setVisibility(View.GONE);
            titleView.setVisibility(View.GONE);
            pageView.setVisibility(View.VISIBLE);
            // `emptyText` is a format string that takes the result count.
            pageView.setText(String.format(adapter.emptyText, size));
        } catch (Throwable tr) {
        }
    }

    public final void bind(SearchResult searchResult)
    {
        // The bound result is kept so that ThumbnailUpdater can check whether a late tile still
        // belongs to this row.
        result = searchResult;
        PdfReaderActivity.getInstance();

        // On a cache miss this returns null and the image is cleared until `onTileLoaded` delivers
        // the bitmap.
        Tile tile = PdfReaderActivity.getTileManager().requestThumbTile(result.getPage().getIndex(), this);

        if (result.getPage().isPortrait()) {
            largeThumb.setVisibility(View.VISIBLE);
            smallThumb.setVisibility(View.GONE);
            largeThumb.setImageBitmap(tile != null ? tile.getBitmap() : null);
        } else {
            largeThumb.setVisibility(View.GONE);
            smallThumb.setVisibility(View.VISIBLE);
            smallThumb.setImageBitmap(tile != null ? tile.getBitmap() : null);
        }
        titleView.setVisibility(View.VISIBLE);
        pageView.setVisibility(View.VISIBLE);

        titleView.setText(PdfReaderActivity.getInstance().getOverlay().getPageLabel(result.getPage().getPageIds()));
        pageView.setText(result.getContext());
    }

    @Override
    public final void onTileLoaded(Tile tile) {
        // Posting moves the image update onto the list's thread; the row may have been rebound by
        // then.
        adapter.listView.post(new ThumbnailUpdater(this, tile));
    }
}
