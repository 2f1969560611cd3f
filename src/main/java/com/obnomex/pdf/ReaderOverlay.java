package com.obnomex.pdf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.R;
import com.obnomex.pdf.engine.PageRenderer;
import com.obnomex.pdf.engine.PageView;
import com.obnomex.pdf.engine.PdfViewPage;
import com.obnomex.pdf.engine.search.SearchResultAdapter;
import com.obnomex.resources.ResourceStrings;

/**
 * The reader's page controls over the pager: title, page label, the page index, the search panel
 * and saving the shown page. Its views are part of the reader layout.
 */
public final class ReaderOverlay implements View.OnClickListener, Runnable {

	/** Request code of the page index screen. */
	public static final int REQUEST_INDEX = 7001;

	final PdfReaderActivity activity;
	final View panel;
	final TextView titleView;
	final TextView pageLabelView;
	final View searchPanel;
	final EditText searchBox;
	final ListView searchList;
	private SearchResultAdapter boundAdapter;

	public ReaderOverlay() {
		activity = PdfReaderActivity.getInstance();
		panel = activity.findViewById(R.id.readerOverlay);
		titleView = (TextView) activity.findViewById(R.id.overlayTitle);
		pageLabelView = (TextView) activity.findViewById(R.id.overlayPageLabel);
		searchPanel = activity.findViewById(R.id.overlaySearchPanel);
		searchBox = (EditText) activity.findViewById(R.id.overlaySearchBox);
		searchList = (ListView) activity.findViewById(R.id.overlaySearchList);
		activity.findViewById(R.id.overlayIndex).setOnClickListener(this);
		activity.findViewById(R.id.overlaySearch).setOnClickListener(this);
		activity.findViewById(R.id.overlaySavePage).setOnClickListener(this);
	}

	public final void show(final String title) {
		titleView.setText(title);
		refresh();
		panel.setVisibility(View.VISIBLE);
	}

	public final void hide() {
		closeSearch();
		panel.setVisibility(View.GONE);
	}

	public final boolean isShowing() {
		return panel.getVisibility() == View.VISIBLE;
	}

	/**
	 * Back closes the search panel first, then the overlay.
	 */
	public final void onBack() {
		if (searchPanel.getVisibility() == View.VISIBLE) {
			closeSearch();
		} else {
			activity.requestHideOverlay();
		}
	}

	public final void onPagesShown(final int[] pageIds) {
		refresh();
	}

	/**
	 * Shows the label of the visible pages, marked when they are saved.
	 */
	public final void refresh() {
		final int[] numbers = activity.getVisibleLogicalPageNumbers();
		if (numbers == null || numbers.length == 0 || numbers[0] < 0) {
			pageLabelView.setText("");
		} else {
			final int[] logical = activity.getVisibleLogicalPages();
			pageLabelView.setText(activity.areBookmarked(logical) ? getPageLabel(numbers) + " \u2605"
					: getPageLabel(numbers));
		}
	}

	/**
	 * "Page n" for one page number, "Pages n-m" for two.
	 */
	public final String getPageLabel(final int[] pageNumbers) {
		return pageNumbers.length == 1 ? activity.getString(ResourceStrings.pageFormat, pageNumbers[0])
				: activity.getString(ResourceStrings.pageRangeFormat, pageNumbers[0], pageNumbers[1]);
	}

	/**
	 * The index screen answers with 0 for cancel or the chosen raw page plus one.
	 */
	public final boolean handleResult(final int requestCode, final int resultCode) {
		if (requestCode != REQUEST_INDEX) {
			return false;
		}
		if (resultCode > 0 && resultCode <= PdfReaderActivity.getPageViews().length) {
			final PageView page = PdfReaderActivity.getPageViews()[resultCode - 1];
			activity.selectLogicalPage(new int[] { page.getPageIdsAlt()[0] }, false);
			activity.requestHideOverlay();
		}
		return true;
	}

	public final void closeSearch() {
		if (searchPanel.getVisibility() == View.VISIBLE) {
			searchPanel.setVisibility(View.GONE);
			activity.hideKeyboard(searchBox);
		}
	}

	public final void close() {
		activity.requestHideOverlay();
	}

	/**
	 * Hides the keyboard after the delay, once the pager has moved.
	 */
	public final void dismissDelayed(final int delay) {
		searchBox.postDelayed(this, delay);
	}

	@Override
	public final void run() {
		activity.hideKeyboard(searchBox);
	}

	@Override
	public final void onClick(final View v) {
		final int id = v.getId();
		if (id == R.id.overlayIndex) {
			if (PdfFiles.getInstance().articleIndex != null) {
				activity.startActivityForResult(new Intent(activity, PdfFiles.getInstance().articleIndex), REQUEST_INDEX);
			}
		} else if (id == R.id.overlaySearch) {
			openSearch();
		} else if (id == R.id.overlaySavePage) {
			saveShownPage();
		}
	}

	private void openSearch() {
		final SearchResultAdapter adapter = PdfReaderActivity.getSearchAdapter();
		if (adapter != null) {
			if (boundAdapter != adapter) {
				adapter.setSearchBox(searchBox);
				adapter.setListView(searchList);
				boundAdapter = adapter;
			}
			searchPanel.setVisibility(View.VISIBLE);
			searchBox.requestFocus();
			activity.showKeyboard(searchBox);
		}
	}

	/**
	 * Renders the first shown page at thumbnail size and saves it as a bookmark of its logical
	 * page.
	 */
	private void saveShownPage() {
		final PdfViewPage shown = activity.getCurrentPage();
		if (shown == null || shown.isCustomPage()) {
			return;
		}
		final int raw = shown.getRawIdx()[0];
		final PageView page = PdfReaderActivity.getPageViews()[raw];
		final int height = activity.getThumbHeight();
		final int width = page.isPortrait() ? activity.getThumbWidthPortrait() : activity.getThumbWidthLandscape();
		final Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		PageRenderer.getInstance().renderPage(raw, bmp, width, height, 0, 0, width, height);
		activity.showBitmapTask(page.getPageIdsAlt()[0], bmp);
	}
}
