/*
 * Retry button handler that schedules the app's pendingTask on its activity after
 * AppConfig.timeoutMillis; any error is ignored.
 */
package com.obnomex.p4p;

import android.content.DialogInterface;

final class PositiveClickListener implements DialogInterface.OnClickListener {
	final ConfirmDialog dialog;
	
	PositiveClickListener(ConfirmDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(DialogInterface arg0, int arg1) {
		try {
			dialog.app.getActivity().runAfterDelay( dialog.app.pendingTask, AppConfig.timeoutMillis );
		}
		catch( Throwable thr ) {
		}
	}
}
