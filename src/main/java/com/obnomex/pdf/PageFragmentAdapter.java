/*
 * Feeds the reader's page list to a ViewPager as fragments and tracks which one is primary.
 * getItem builds a custom fragment or a standard page fragment per page, and setPrimaryItem copies
 * the shown page's physical and logical indices into the activity, then fires hide and show
 * callbacks on the old and new fragments.
 */
package com.obnomex.pdf;

import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import com.obnomex.pdf.engine.PdfViewPage;
import com.obnomex.pdf.engine.PageFragment;
import com.obnomex.pdf.engine.PdfViewPageFragment;

final class PageFragmentAdapter extends android.support.v4.app.FragmentStatePagerAdapter {
	
	final PdfReaderActivity activity;
	PageFragment currentFragment;
	int currentPosition;

	public PageFragmentAdapter(final PdfReaderActivity activity) {
		super(activity.getSupportFragmentManager());
		// -1 matches no position, so the first setPrimaryItem call counts as a change.
		currentPosition = -1;
		this.activity = activity;
	}

	@Override
	public final int getItemPosition(final Object object) {

		// -2 is PagerAdapter's POSITION_NONE, so any object that is not a PageFragment is treated
		// as removed and recreated.
		return object instanceof PageFragment ? 
				((PageFragment) object).indexIn(activity.pages) : -2;
	}

	@Override
	public final Fragment getItem(final int position) {

		final PdfViewPage pg = activity.pages.get(position);
		
		final PageFragment pgFrag;
		
		if(pg.isCustomPage())
			pgFrag = activity.createPageFragment(position, pg);
		else
			pgFrag = PdfReaderActivity.newPageFragment(position);
		
		return pgFrag;
	}

	@Override
	public final int getCount() {

		return activity.getPageCount();
	}
	
	@Override 
	public final void setPrimaryItem(final ViewGroup container, 
			final int position, final Object object) {
		
		super.setPrimaryItem(container, position, object);

		// ViewPager calls this repeatedly for the same page, so the callbacks below fire only when
		// the position actually moves.
		final boolean changed = currentPosition != position;
		currentPosition = position;
		
		final PageFragment previousFragment = currentFragment;
		currentFragment = (PageFragment)object;
		
		if(object instanceof PdfViewPageFragment) {

			final PdfViewPageFragment v = (PdfViewPageFragment)object;
			activity.visiblePhysicalPages = v.getLayout().getRawIdx();
			activity.visibleLogicalPages = v.getLayout().getLogicalIdx();
			activity.visibleLogicalPageNumbers = v.getLayout().getLogicalNo();
			
			if(changed) 
				activity.onPageShown(v, position, 
						activity.getVisiblePhysicalPages(), 
						activity.getVisibleLogicalPages(), 
						activity.getVisibleLogicalPageNumbers());
			
		} else {
			final PageFragment p = (PageFragment)object;
			activity.visiblePhysicalPages = p.getPage().getRawIdx();
			activity.visibleLogicalPages = p.getPage().getLogicalIdx();
			activity.visibleLogicalPageNumbers = p.getPage().getLogicalNo();
			
			if(changed) 
				activity.onPageFragmentUpdate(p, position);
		}
		
		//call page selection change callbacks...
		
		if(changed) {
			
			// The old page is notified before the new one becomes visible.
			if(previousFragment != null) {
				previousFragment.onPageSelected(currentFragment);
				previousFragment.onPageHidden();
			}
			
			if(currentFragment != null) {
				currentFragment.onNeighbourChanged(previousFragment);
				currentFragment.onPageVisible();
			}
			
			// Reaching the last page, e.g. position 9 of 10, also reports it as loaded.
			if(position >= activity.getPageCount() -1) 
				activity.onPageFragmentLoaded(currentFragment);
		}
	}
}
