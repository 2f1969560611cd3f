/*
 * Posted by IndexItemViewHolder.onTileLoaded so the loaded tile's bitmap is set on the row's
 * thumbnail view on the UI thread.
 */
package com.obnomex.pdf;

import com.obnomex.pdf.engine.Tile;

final class ThumbnailUpdateRunnable implements Runnable {
	
	final IndexItemViewHolder holder;
	private final Tile renderedPage;

	ThumbnailUpdateRunnable(final IndexItemViewHolder holder, 
			final Tile renderedPage) {
		this.holder = holder;
		this.renderedPage = renderedPage;
	}
	
	@Override        
	public final void run() {

		holder.thumbnailView.setImageBitmap(renderedPage.getBitmap());
	}
}
