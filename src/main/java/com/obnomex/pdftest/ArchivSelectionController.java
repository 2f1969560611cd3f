package com.obnomex.pdftest;

import android.app.ProgressDialog;
import android.view.View;

import com.obnomex.p4p.ItemLoadTask;
import com.obnomex.p4p.cache2.Issue;

import java.util.HashSet;

/**
 * Switches the archive grid between normal and selection mode by swapping two view sets. The
 * confirmed selection is handed to an ItemLoadTask, whose progress dialog reloads the grid when it
 * is dismissed.
 */
final class ArchivSelectionController extends SelectionController<Issue> {

	final PdfTestArchivFragment fragment;

	ArchivSelectionController( PdfTestArchivFragment fragment, View editButton, View cancelButton,
			View confirmButton, View[] selectionViews, View[] normalViews, CharSequence confirmMessage,
			ProgressDialog progressDialog ) {
		super( fragment.getActivity(), editButton, cancelButton, confirmButton, selectionViews, normalViews,
				confirmMessage, progressDialog );
		this.fragment = fragment;
	}

	@Override
	final void start( HashSet<Issue> selection, ProgressDialog progressDialog ) {
		new ItemLoadTask( selection, progressDialog ).execute( (Void) null );
	}

	@Override
	final void refreshGrid() {
		fragment.gridView.invalidateViews();
	}
}
