/*
 * Steps a PagerDialog back or forward one page when its previous or next button is clicked,
 * changing the dialog's index and current page only when the target index is available.
 */
package com.obnomex.uilib;

import android.view.View;

final class NavClickListener implements View.OnClickListener {

	final PagerDialog owner;

	NavClickListener(PagerDialog owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(View v) {

		// Clicks from any other view are ignored; the pre-decrement and pre-increment change index
		// before the page list is read, so index and currentPage stay in step.
		if (v == owner.prevButton) {

			if (PagerDialog.isPageAvailable(owner, owner.index - 1)) {
				owner.currentPage = owner.pages.get(--owner.index);
				owner.showCurrentPage();
			}
		} else if (v == owner.nextButton) {
			if (PagerDialog.isPageAvailable(owner, owner.index + 1)) {
				owner.currentPage = owner.pages.get(++owner.index);
				owner.showCurrentPage();
			}
		}
	}

}
