/*
 * Caches the four views of one page-list row so getView can skip repeated findViewById lookups.
 */
package com.obnomex.pdf.engine;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

final class ViewHolder {
	final PDFOverlayActivity activity;

	ViewHolder(PDFOverlayActivity activity) {
		this.activity = activity;
	}

	/**
	 * Shows the row's title text.
	 */
	TextView titleView;
	/**
	 * Shows the thumbnail of a single page.
	 */
	ImageView image;
	/**
	 * Shows the thumbnail for a page that is not single.
	 */
	ImageView badge;
	/**
	 * Visible only when the row's position is bookmarked.
	 */
	View container;
}
