/*
 * Shows and hides a progress indicator; CBActivity implements it with a dialog.
 */
package com.obnomex.util.gui;

public interface ProgressHandler {
	public void showProgress();

	public void hideProgress();
}
