/*
 * Shows cached bookmarks in a grid and, on tap, opens the issue at the bookmarked page. onResume
 * and the processing dialog's dismissal both rebuild the list from CacheManager, dropping entries
 * whose row matches no issue in the store. While the selection controller is selecting, a tap
 * toggles the bookmark instead of opening it.
 */
package com.obnomex.pdftest;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.cache.CacheEntry;
import com.obnomex.p4p.cache.CacheManager;
import com.obnomex.p4p.cache2.Issue;
import com.obnomex.resources.ResourceIds;
import com.obnomex.resources.ResourceLayouts;
import com.obnomex.resources.ResourceStrings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PdfTestBookmarksFragment extends Fragment implements DialogInterface.OnDismissListener,
		AdapterView.OnItemClickListener {
	SimpleDateFormat dateFormat = new SimpleDateFormat( "dd.MM.yy" );
	View firstPanel;
	View secondPanel;
	View thirdPanel;
	ProgressDialog progressDialog;

	BookmarkSelectionController loadingController;

	GridView gridView;
	List<CacheEntry> bookmarks;
	BookmarkGridAdapter bookmarkAdapter;

	String title;

	/**
	 * Reloads the cache, then copies its entries into a new ArrayList, so removing entries below
	 * leaves the cache's own collection unchanged.
	 */
	private void reloadBookmarks() {
		CacheManager.getInstance().load();
		bookmarks = new ArrayList<CacheEntry>( CacheManager.getInstance()
				.getEntries() );
		// Only an issue in the store can be opened from here; a local file's bookmarks share the
		// store but open in the file's own viewer.
		for ( Iterator<CacheEntry> it = bookmarks.iterator(); it.hasNext(); ) {
			// Iterator.remove drops entries during the loop without a
			// ConcurrentModificationException.
			if ( App.getInstance().getStore().getIssue( it.next().getRow() ) == null ) {
				it.remove();
			}
		}
		bookmarkAdapter = new BookmarkGridAdapter( this, bookmarks );
		gridView.setAdapter( bookmarkAdapter );
	}

	@Override
	public final void onResume() {
		super.onResume();
		// Runs each time the fragment resumes, so the list picks up changes made elsewhere.
		reloadBookmarks();
	}

	@Override
	public final View onCreateView( LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState ) {
		View contentView = inflater.inflate( ResourceLayouts.bookmarksFragment, container, false );

		title = getString( ResourceStrings.bookmarksTitle );

		gridView = (GridView) contentView.findViewById( ResourceIds.grid );
		gridView.setOnItemClickListener( this );
		firstPanel = contentView.findViewById( ResourceIds.topPanel );
		secondPanel = contentView.findViewById( ResourceIds.middlePanel );
		thirdPanel = contentView.findViewById( ResourceIds.bottomPanel );

		// Same panel roles as the archive grid: bottom and middle are clickable, top is stoppable.
		View[] clickables = new View[] { thirdPanel, secondPanel };
		View[] stoppables = new View[] { firstPanel };
		progressDialog = new ProgressDialog( getActivity() );
		progressDialog.setIndeterminate( true );
		progressDialog.setCancelable( false );
		progressDialog.setMessage( getText( ResourceStrings.processing ) );
		progressDialog.setOnDismissListener( this );

		loadingController = new BookmarkSelectionController( this, firstPanel,
				secondPanel, thirdPanel, clickables, stoppables, getText( ResourceStrings.selectionInfo ),
				progressDialog );

		// This unfiltered list is replaced when onResume, which runs after the view is created,
		// calls reloadBookmarks.
		CacheManager.getInstance().load();
		bookmarks = CacheManager.getInstance()
				.getEntries();
		return contentView;
	}

	@Override
	public final void onActivityCreated( Bundle savedInstanceState ) {
		super.onActivityCreated( savedInstanceState );
	}

	@Override
	public void onDismiss( DialogInterface dialog ) {
		reloadBookmarks();
	}

	@Override
	public void onItemClick( AdapterView<?> gview, View view, int index, long id ) {
		BookmarkItemHolder holder = (BookmarkItemHolder) view.getTag();

		// In selection mode, a tap toggles the bookmark and redraws the grid instead of opening
		// anything.
		if ( loadingController.isSelecting() ) {
			loadingController.toggle( holder.bookmark );
			gridView.invalidateViews();
		} else {
			// The bookmark's row is used as the store's issue id, and the issue opens at the
			// bookmarked page with its publication's zoom defaults.
			int issueId = holder.bookmark.getRow();
			Issue issue = App.getInstance().getStore()
					.getIssue( issueId );
			( (PdfTestActivity) getActivity() ).openDocument( issue, holder.bookmark.getPage(),
					false, issue.getPublication().getProperties().isPdfPortraitZoom50(), issue.getPublication()
							.getProperties()
							.isPdfLandscapeZoom50() );
		}
	}
}
