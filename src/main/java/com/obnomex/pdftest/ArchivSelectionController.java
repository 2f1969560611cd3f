package com.obnomex.pdftest;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;

import com.obnomex.p4p.ItemLoadTask;
import com.obnomex.p4p.cache2.Issue;

import java.util.HashSet;

/**
 * Switches the archive grid between normal and selection mode by swapping two view sets. The
 * confirmed selection is handed to an ItemLoadTask, whose progress dialog reloads the grid when it
 * is dismissed.
 */
final class ArchivSelectionController implements DialogInterface.OnClickListener, View.OnClickListener {

	final PdfTestArchivFragment fragment;
	private final View editButton;
	private final View cancelButton;
	private final View confirmButton;
	private final View[] selectionViews;
	private final View[] normalViews;
	private final AlertDialog confirmDialog;
	private final ProgressDialog progressDialog;
	private final HashSet<Issue> selected = new HashSet<Issue>();
	private boolean selecting = false;

	ArchivSelectionController( PdfTestArchivFragment fragment, View editButton, View cancelButton,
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

	final boolean isSelected( Issue issue ) {
		return selected.contains( issue );
	}

	/**
	 * Returns the issue's new state. Confirm is enabled while at least one issue is selected.
	 */
	final boolean toggle( Issue issue ) {
		boolean added = selected.add( issue );
		if ( !added ) {
			selected.remove( issue );
		}
		confirmButton.setEnabled( selected.size() > 0 );
		return added;
	}

	@Override
	public final void onClick( DialogInterface dialog, int which ) {
		// The negative button only closes the dialog and keeps the selection.
		if ( which == DialogInterface.BUTTON_POSITIVE ) {
			if ( selected.size() > 0 ) {
				new ItemLoadTask( selected, progressDialog ).execute( (Void) null );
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
