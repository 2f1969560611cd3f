/*
 * Main screen: it hosts the archive grid in a fragment container and brings in the bookmarks grid
 * from the menu. The bookmarks fragment is added to the back stack, so the back menu item returns
 * to the archive.
 */
package com.obnomex.pdftest;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.obnomex.resources.ResourceIds;
import com.obnomex.resources.ResourceLayouts;

public class PdfTestMainActivity extends PdfTestActivity {

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( ResourceLayouts.mainActivity );

		// Only on first creation; after recreation the fragment manager restores the existing
		// fragment, so adding another one would create a duplicate.
		if ( savedInstanceState == null ) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace( ResourceIds.fragmentContainer, new PdfTestArchivFragment() );
			ft.commit();
		}
	}

	@Override
	public boolean onMenuItemSelected( int featureId, MenuItem item ) {
		FragmentManager fm = getSupportFragmentManager();

		if ( item.getItemId() == ResourceIds.menuBack ) {
			// Skipped when the stack is empty, so back on the archive grid does nothing.
			if ( fm.getBackStackEntryCount() > 0 ) {
				fm.popBackStack();
			}
		} else if ( item.getItemId() == ResourceIds.menuBookmarks ) {
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace( ResourceIds.fragmentContainer, new PdfTestBookmarksFragment() );
			ft.addToBackStack( null );
			ft.commit();
		}
		// The parent still handles every item, for example support or the update check.
		return super.onMenuItemSelected( featureId, item );
	}

	@Override
	protected void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );
	}

}
