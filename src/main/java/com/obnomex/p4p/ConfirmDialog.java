/*
 * UI task that either builds a retry/exit dialog or cancels the current one, depending on
 * dismissRequested. Its buttons delegate to PositiveClickListener and NegativeClickListener, which
 * reach the App through the app field.
 */
package com.obnomex.p4p;

import android.app.AlertDialog;

import com.obnomex.resources.ResourceStrings;
import com.obnomex.util.gui.UiTask;

final class ConfirmDialog extends UiTask {
	AlertDialog dialog;
	boolean dismissRequested;
	App app;
	
	public void showOnUiThread() {
		// Setting the flag makes this call post the cancel branch of perform, not the build
		// branch.
		this.dismissRequested = true;
		activity.runOnUiThread( this );
	}

	@Override
	protected void perform() {
		if( dismissRequested ) {
			try {
				// Errors, such as no dialog having been built yet, are swallowed.
				dialog.cancel();
				dialog = null;
			}
			catch( Throwable thr ) {}
		}
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder( activity );
			builder.setMessage( ResourceStrings.confirmMessage );
			builder.setPositiveButton( ResourceStrings.confirmRetry, new PositiveClickListener(this) );
			builder.setNegativeButton( ResourceStrings.confirmExit, new NegativeClickListener(this) );
			dialog = builder.create();
			dialog.setCanceledOnTouchOutside( false );
			// The dialog can still be closed with the back key, though not by touching outside it.
			dialog.setCancelable( true );
			dialog.show();
		}
	}
}
