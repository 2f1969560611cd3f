/*
 * Handles clicks for the overlay activity by comparing the clicked view against the activity's own
 * views. A click on the overlay closes whichever panel is open, top panel first, and finishes the
 * activity only when both are hidden. The other buttons exit, ask the page generator for a PNG of
 * the current page, open one of the two panels depending on whether the page is bookmarked, start
 * a PageRenderTask, or remove the current page's bookmark and refresh the list.
 */
package com.obnomex.pdf.engine;

import android.view.View;

import com.obnomex.doc.engine.PageProps;

import java.io.File;

final class OverlayClickListener implements View.OnClickListener {
	final PDFOverlayActivity activity;

	OverlayClickListener(final PDFOverlayActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final View v) {
		if (v == activity.overlayView) {
			if (activity.topPanel.getVisibility() == View.VISIBLE) {
				activity.topPanel.setVisibility(View.INVISIBLE);
			} else if (activity.bottomPanel.getVisibility() == View.VISIBLE) {
				activity.bottomPanel.setVisibility(View.INVISIBLE);
			} else {
				activity.finish();
			}
		} else if (v == activity.optionButton) {
			PDFOverlayActivity.finishWithExit(activity);
		} else if (v == activity.extraButton) {
			final File file = new File(activity.getPdfName());
			// The output name drops every ".pdf" occurrence from the document file name and
			// appends the zero-based page index, so page 3 of "book.pdf" becomes
			// "book-page-3.png".
			final String outputPath = "/mnt/sdcard/"
					+ file.getName().replace(".pdf", "") + "-page-"
					+ activity.getCurrentPageIdx() + ".png";

			final PageProps[] props = activity.getPageProps();

			final int singleWidth = props[activity.getCurrentPageIdx()].getWidth();
			final int singleHeight = props[activity.getCurrentPageIdx()]
					.getHeight();
			int targetHeight, targetWidth;

			// Portrait pages are rendered 2000 wide and others 4000 wide, keeping the aspect ratio
			// with integer division: a 600x800 page gives 2000x2666, and an 800x600 page gives
			// 4000x3000.
			if (singleWidth < singleHeight) {
				targetWidth = 2000;
				targetHeight = (targetWidth * singleHeight) / singleWidth;
			} else {
				targetWidth = 4000;
				targetHeight = (targetWidth * singleHeight) / singleWidth;
			}

			activity.pageGen.requestPageGen(activity.getPdfName(), outputPath,
					activity.getCurrentPageIdx(), targetWidth, targetHeight);
		} else if (v == activity.bookmarkButton) {
			// The bottom panel is shown for a page that already has a bookmark, the top panel for
			// one that does not.
			if (activity.getBookmarks().hasId(
					activity.getCurrentPageIdx())) {
				activity.bottomPanel.setVisibility(View.VISIBLE);
			} else {
				activity.topPanel.setVisibility(View.VISIBLE);
			}
		} else if (v == activity.prevButton) {
			activity.topPanel.setVisibility(View.INVISIBLE);
			new PageRenderTask(activity, activity.getCurrentPageIdx()).execute(new Void[] { null });
		} else if (v == activity.nextButton) {

			activity.bottomPanel.setVisibility(View.INVISIBLE);
			// Removes the current page's bookmark, resets the button icon and refreshes the
			// adapter so the list marker disappears as well.
			activity.getBookmarks().removeById(
					activity.getCurrentPageIdx());
			activity.bookmarkButton.setImageResource(activity.bookmarkOffRes);
			if (activity.pageAdapter != null) {
				activity.pageAdapter.notifyDataSetChanged();
			}
		}
	}
}
