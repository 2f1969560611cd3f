/*
 * Exit button handler. While the app has a loadTask, it takes that task's lock and ends the
 * process; any error is ignored.
 */
package com.obnomex.p4p;

import android.content.DialogInterface;

final class NegativeClickListener implements DialogInterface.OnClickListener {
	final ConfirmDialog dialog;
	
	NegativeClickListener(ConfirmDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(DialogInterface arg0, int arg1) {
		try {
			ExecutorAsyncTask loadTask = dialog.app.loadTask;
			if( loadTask != null ) {
				synchronized( loadTask ) {
					System.exit( 0 );
				}
			}
		}
		catch( Throwable thr ) {
		}
	}
}
