/*
 * Customizes the PDF reader. Each page gets a SASPageFragment built with fixed constants, and
 * after layout a custom page is inserted after any page whose scrollable values report 3.
 */
package com.obnomex.pdftest;

import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.SASPageFragment;
import com.obnomex.pdf.engine.PageFragment;
import com.obnomex.pdf.engine.PdfViewPage;

public class PdfSASTestReaderActivity extends PdfReaderActivity {
	@Override
	protected final PageFragment createPageFragment( int index, final PdfViewPage page ) {
		return new SASPageFragment( index, page, 35176, "TestSasFragment",
				12167 );
	}

	@Override
	protected final void onPageLayout( final int id, final int[] scrollable, final int[] horizontal ) {
		// Tests the first value, or also the second when exactly two values are present.
		if ( scrollable[0] == 3 || ( scrollable.length == 2 && scrollable[1] == 3 ) ) {
			// Insert a custom page, if it hasn't been inserted yet.
			PdfViewPage customPage = getPageAt( id + 1 );
			if ( customPage == null || !customPage.isCustomPage() ) {
				// The new page gets index id + 1 and only the last horizontal value; reloadPages
				// then refreshes the reader so the page shows up.
				insertPage( id + 1, new PdfViewPage( id + 1, new int[] { horizontal[horizontal.length - 1] },
						null ) );


				reloadPages();
			}
		}
	}
}
