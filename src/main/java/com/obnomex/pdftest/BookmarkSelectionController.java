package com.obnomex.pdftest;

import android.app.ProgressDialog;
import android.view.View;

import com.obnomex.p4p.cache.EntryDeleteTask;
import com.obnomex.p4p.cache.CacheEntry;

import java.util.HashSet;

/**
 * Switches the bookmark grid between normal and selection mode by swapping two view sets. The
 * confirmed selection is deleted by an EntryDeleteTask, whose progress dialog reloads the grid
 * when it is dismissed.
 */
final class BookmarkSelectionController extends SelectionController<CacheEntry> {

	final PdfTestBookmarksFragment fragment;

	BookmarkSelectionController( PdfTestBookmarksFragment fragment, View editButton, View cancelButton,
			View confirmButton, View[] selectionViews, View[] normalViews, CharSequence confirmMessage,
			ProgressDialog progressDialog ) {
		super( fragment.getActivity(), editButton, cancelButton, confirmButton, selectionViews, normalViews,
				confirmMessage, progressDialog );
		this.fragment = fragment;
	}

	@Override
	final void start( HashSet<CacheEntry> selection, ProgressDialog progressDialog ) {
		new EntryDeleteTask( selection, progressDialog ).execute( (Void) null );
	}

	@Override
	final void refreshGrid() {
		fragment.gridView.invalidateViews();
	}
}
