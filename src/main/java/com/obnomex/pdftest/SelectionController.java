package com.obnomex.pdftest;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import java.util.HashSet;

/**
 * Switches a grid between normal and selection mode by swapping two view sets; the confirmed
 * selection goes to the subclass's task, whose progress dialog reloads the grid when it is
 * dismissed.
 */
abstract class SelectionController<T> implements DialogInterface.OnClickListener, View.OnClickListener {

	private final View editButton;
	private final View cancelButton;
	private final View confirmButton;
	private final View[] selectionViews;
	private final View[] normalViews;
	private final AlertDialog confirmDialog;
	private final ProgressDialog progressDialog;
	private final HashSet<T> selected = new HashSet<T>();
	private boolean selecting = false;

	SelectionController( Context context, View editButton, View cancelButton,
			View confirmButton, View[] selectionViews, View[] normalViews, CharSequence confirmMessage,
			ProgressDialog progressDialog ) {
		this.editButton = editButton;
		this.editButton.setOnClickListener( this );
		this.cancelButton = cancelButton;
		this.cancelButton.setOnClickListener( this );
		this.confirmButton = confirmButton;
		this.confirmButton.setOnClickListener( this );
		this.selectionViews = selectionViews;
		this.normalViews = normalViews;
		this.confirmDialog = new AlertDialog.Builder( context ).setMessage( confirmMessage )
				.setPositiveButton( android.R.string.ok, this )
				.setNegativeButton( android.R.string.cancel, this )
				.create();
		this.progressDialog = progressDialog;
	}

	final boolean isSelecting() {
		return selecting;
	}

	final boolean isSelected( T item ) {
		return selected.contains( item );
	}

	/**
	 * Returns the item's new state. Confirm is enabled while at least one item is selected.
	 */
	final boolean toggle( T item ) {
		boolean added = selected.add( item );
		if ( !added ) {
			selected.remove( item );
		}
		confirmButton.setEnabled( selected.size() > 0 );
		return added;
	}

	@Override
	public final void onClick( DialogInterface dialog, int which ) {
		// The negative button only closes the dialog and keeps the selection.
		if ( which == DialogInterface.BUTTON_POSITIVE ) {
			if ( selected.size() > 0 ) {
				start( selected, progressDialog );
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
		refreshGrid();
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

	/** Hands the confirmed selection to the task that acts on it. */
	abstract void start( HashSet<T> selection, ProgressDialog progressDialog );

	abstract void refreshGrid();
}
