package com.obnomex.pdftest;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;

import com.obnomex.p4p.cache.CacheEntry;
import com.obnomex.p4p.cache.EntryDeleteTask;

import java.util.HashSet;

/**
 * Switches the bookmark grid between normal and selection mode by swapping two view sets. The
 * confirmed selection is deleted by an EntryDeleteTask, whose progress dialog reloads the grid
 * when it is dismissed.
 */
final class BookmarkSelectionController implements DialogInterface.OnClickListener, View.OnClickListener {

	final PdfTestBookmarksFragment fragment;
	private final View editButton;
	private final View cancelButton;
	private final View confirmButton;
	private final View[] selectionViews;
	private final View[] normalViews;
	private final AlertDialog confirmDialog;
	private final ProgressDialog progressDialog;
	private final HashSet<CacheEntry> selected = new HashSet<CacheEntry>();
	private boolean selecting = false;

	BookmarkSelectionController( PdfTestBookmarksFragment fragment, View editButton, View cancelButton,
			View confirmButton, View[] selectionViews, View[] normalViews, CharSequence confirmMessage,
			ProgressDialog progressDialog ) {
		this.fragment = fragment;
		this.editButton = editButton;
		this.editButton.setOnClickListener( this );
		this.cancelButton = cancelButton;
		this.cancelButton.setOnClickListener( this );
		this.confirmButton = confirmButton;
		this.confirmButton.setOnClickListener( this );
		this.selectionViews = selectionViews;
		this.normalViews = normalViews;
		this.confirmDialog = new AlertDialog.Builder( fragment.getActivity() ).setMessage( confirmMessage )
				.setPositiveButton( android.R.string.ok, this )
				.setNegativeButton( android.R.string.cancel, this )
				.create();
		this.progressDialog = progressDialog;
	}

	final boolean isSelecting() {
		return selecting;
	}

	final boolean isSelected( CacheEntry bookmark ) {
		return selected.contains( bookmark );
	}

	/**
	 * Returns the bookmark's new state. Delete is enabled while at least one bookmark is selected.
	 */
	final boolean toggle( CacheEntry bookmark ) {
		boolean added = selected.add( bookmark );
		if ( !added ) {
			selected.remove( bookmark );
		}
		confirmButton.setEnabled( selected.size() > 0 );
		return added;
	}

	@Override
	public final void onClick( DialogInterface dialog, int which ) {
		// The negative button only closes the dialog and keeps the selection.
		if ( which == DialogInterface.BUTTON_POSITIVE ) {
			if ( selected.size() > 0 ) {
				new EntryDeleteTask( selected, progressDialog ).execute( (Void) null );
			}
			onClick( cancelButton );
		}
	}

	@Override
	public final void onClick( View view ) {
		if ( view == editButton ) {
			setSelecting( true );
			// Nothing is selected yet.
			confirmButton.setEnabled( false );
		} else if ( view == cancelButton ) {
			setSelecting( false );
			selected.clear();
		} else if ( view == confirmButton ) {
			confirmDialog.show();
		}
		fragment.gridView.invalidateViews();
	}

	private void setSelecting( boolean on ) {
		for ( View v : normalViews ) {
			v.setVisibility( on ? View.GONE : View.VISIBLE );
		}
		for ( View v : selectionViews ) {
			v.setVisibility( on ? View.VISIBLE : View.GONE );
		}
		selecting = on;
	}
}
