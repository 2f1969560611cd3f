/*
 * Shows the reader's pages as a grid and returns the page the user chose. The page views and the
 * visible pages come from PdfReaderActivity, so the reader must exist. The visible pages are
 * highlighted and the grid scrolls to the first one. Tapping a cell finishes with the position
 * plus one as the result code, and closing or going back finishes with RESULT_CANCELED. While the
 * screen is started and a URL template exists, a page-download receiver refreshes the grid.
 */
package com.obnomex.pdf;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.obnomex.pdf.engine.PageView;
import com.obnomex.resources.AnimRes;
import com.obnomex.resources.IdRes;
import com.obnomex.resources.LayoutRes;
import com.obnomex.resources.ResourceStrings;

public class PdfIndexActivity extends PdfBaseActivity implements AdapterView.OnItemClickListener,
		PpdListener {

	public static final String TAG = PdfIndexLog.class.getSimpleName();

	protected GridView gridView;
	PdfIndexAdapter adapter;

	protected String singlePageFormat;
	protected String multiPageFormat;

	protected PageView[] items;
	protected int[] selectedPages;
	private PdfReaderActivity readerActivity;

	protected PdfPPDService.PPDBroadcastReceiver ppdReceiver;
	
	private void closeIndex() {
		finish();
		overridePendingTransition(0, AnimRes.closeExit);
	}

	public void layoutCloseIndex(View v) {
		setResult(RESULT_CANCELED);
		closeIndex();
	}

	/**
	 * One page uses the single format; otherwise the first two entries fill the range format. For
	 * example, [4,5] gives the range format with 4 and 5.
	 */
	public final String formatPageRange(int[] toPage) {
		return toPage.length == 1 ? String.format(singlePageFormat, toPage[0]) : String
				.format(multiPageFormat, toPage[0], toPage[1]);
	}

	/**
	 * Matches the first entry, or the second when there is one.
	 */
	protected final boolean isSelectedItem(PageView i) {
		if (selectedPages != null) {
			return selectedPages[0] == i.getIndex() ? true : (selectedPages.length > 1 ? (selectedPages[1] == i.getIndex() ? true
					: false) : false);
		}
		return false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(LayoutRes.pdfIndex);

		readerActivity = PdfReaderActivity.getInstance();
		singlePageFormat = readerActivity.getString(ResourceStrings.pageFormat);
		multiPageFormat = readerActivity.getString(ResourceStrings.pageRangeFormat);

		this.items = PdfReaderActivity.getPageViews();
		// The raw pages shown in the reader when the index was opened.
		selectedPages = getVisiblePhysicalPages();

		gridView = (GridView) findViewById(IdRes.indexGrid);
		adapter = new PdfIndexAdapter(this);
		gridView.setAdapter(adapter);
		
		if (selectedPages != null && selectedPages.length > 0)
			gridView.setSelection(selectedPages[0]);
		gridView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// end with selected page number
		setResult(position + 1);
		closeIndex();
	}

	protected static boolean isPageBookmarked(PageView i) {
		PdfReaderActivity.getInstance();
		return PdfReaderActivity.isPageBookmarked(i);
	}

	@Override
	public void onBackPressed() {

		setResult(RESULT_CANCELED);
		closeIndex();
	}

	@Override
	public final void setValidPages(final boolean[] pagePurchases) {
		// The array is not read. Every notice redraws the whole grid through PdfIndexRefresh on
		// the UI thread.
		runOnUiThread(new PdfIndexRefresh(this));
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Registered only when a URL template exists, and unregistered in onStop.
		if (hasUrlTemplate()) {
			ppdReceiver = PdfPPDService.registerReceiver(this,
					getDirectory(), this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (ppdReceiver != null) {
			unregisterReceiver(ppdReceiver);
		}
	}
}
