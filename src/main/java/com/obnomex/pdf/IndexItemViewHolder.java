/*
 * Holds the views of one row in the page index list and fills them for a page: bookmark marker,
 * selection highlight, page-range title and thumbnail. bind asks the tile manager for a thumbnail;
 * a cached tile is shown at once, otherwise the row shows none until the manager calls
 * onTileLoaded, which posts the bitmap to the UI thread.
 */
package com.obnomex.pdf;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnomex.pdf.engine.PageView;
import com.obnomex.pdf.engine.Tile;
import com.obnomex.resources.ResourceColors;
import com.obnomex.resources.ViewIds;

public final class IndexItemViewHolder implements TileCallbacks {

	final PdfIndexActivity activity;
	TextView titleView;
	ImageView thumbnailView;
	View markerView;
	View backgroundView;
	
	PageView page;

	public IndexItemViewHolder(final PdfIndexActivity activity, final View view) {
		this.activity = activity;
		
		titleView = (TextView) view.findViewById(ViewIds.indexItemTitle);
		thumbnailView = (ImageView) view.findViewById(ViewIds.indexItemThumbnail);
		markerView = view.findViewById(ViewIds.indexItemMarker);
		backgroundView = view.findViewById(ViewIds.indexItemBackground);
	}
	
	@Override
	public final void onTileLoaded(final Tile result) {
		
		// Rows are recycled, so a tile for a page other than the one now bound is ignored.
		if(page.getIndex() == result.getPageIndex() && result.getBitmap() != null) {
			
			thumbnailView.post(new ThumbnailUpdateRunnable(this, result));
		}
	}
	
	public final void bind(final PageView item, final int pageIndex) {
		
		page = item;
		
		if(PdfIndexActivity.isPageBookmarked(item)) 
			markerView.setVisibility(View.VISIBLE);
		else 
			markerView.setVisibility(View.INVISIBLE);

		if(activity.isSelectedItem(item)) 
			backgroundView.setBackgroundColor(activity.getResources().getColor(ResourceColors.toolbar));
		else 
			backgroundView.setBackgroundColor(Color.TRANSPARENT);

		titleView.setText(activity.formatPageRange(item.getPageIds()));
		
		final Tile result = PdfReaderActivity.getTileManager().requestThumbTile(pageIndex, this);

		// Clearing the image keeps a recycled row from showing the previous page's thumbnail.
		if(result != null && result.getBitmap() != null) 
			thumbnailView.setImageBitmap(result.getBitmap());
		else 
			thumbnailView.setImageBitmap(null);
	}
}
