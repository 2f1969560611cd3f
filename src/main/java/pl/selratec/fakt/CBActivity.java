/*
 * Base activity for the app's screens. It owns a progress dialog built in onCreate for
 * showProgress and hideProgress, and provides layout click handlers that switch screens without
 * transition animation. Only MainActivity stays on the back stack; Info and Settings replace each
 * other. BACK closes the activity, and onResume/onPause report visibility to GCMIntentService and
 * clear push notifications.
 */
package pl.selratec.fakt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.obnomex.p4p.P4PActivity;
import com.obnomex.pushlib.PushService;
import com.obnomex.uilib.AppRater;
import com.obnomex.util.gui.ProgressHandler;

/**
 * Superclass for all other activities
 */
public class CBActivity extends P4PActivity implements ProgressHandler {
	/**
	 * Null until onCreate runs, which is why showProgress and hideProgress check for null.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Disables the view with the given id.
	 */
	protected final void disableView(int vId, boolean useAlpha) {
		// The id must exist in the current layout; otherwise findViewById returns null and
		// setEnabled throws.
		View view = findViewById(vId);

		view.setEnabled(false);
	}

	/**
	 * Shows the content in a non-cancelable dialog with a single button.
	 */
	@Override
	protected final void showMessageDialog(String title, String content, String link) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(content);
		// The single button's listener is given the link.
		builder.setPositiveButton(R.string.dialog_button, new CBOpenUrlListener(this, link));
		// Back and outside touches cannot close it; only the button can.
		builder.setCancelable(false);
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void finishFromLayout(View view) {
		closeActivity();
	}

	@Override
	public final void showProgress() {
		if (progressDialog != null)
			progressDialog.show();
	}

	@Override
	public final void hideProgress() {
		// Dismisses only a showing dialog, so calling this when nothing is shown does nothing.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss(); // hide
		}
	}

	public void launchArchiveActivity(View view) {
		startActivity(new Intent(getApplicationContext(), ArchiveActivity.class));
		// Every screen but MainActivity finishes here, so switching sections does not stack
		// activities.
		if (!(this instanceof MainActivity))
			finish();
		// Zero resources disable the transition animation.
		overridePendingTransition(0, 0);
	}

	public void launchBookmarksActivity(View view) {
		startActivity(new Intent(getApplicationContext(), BookmarksActivity.class));
		if (!(this instanceof MainActivity))
			finish();
		overridePendingTransition(0, 0);
	}

	public void launchFeedback(View view) {
		sendSupportEmail(R.string.feedback_recipient, R.string.feedback_subject, R.string.feedback_body);
	}

	public void launchHomeActivity(View view) {
		startActivity(new Intent(getApplicationContext(), MainActivity.class));
		overridePendingTransition(0, 0);
	}

	public void launchInfoActivity(View view) {
		startActivity(new Intent(getApplicationContext(), InfoActivity.class));
		// Info and Settings replace each other instead of stacking.
		if (this instanceof SettingsActivity)
			finish(); // Settings cannot be Info
		overridePendingTransition(0, 0);
	}

	public void launchSettingsActivity(View view) {
		startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
		if (this instanceof InfoActivity)
			finish(); // Info cannot be Settings
		// Settings slides in with its own enter animation; the old screen has none.
		overridePendingTransition(R.anim.settings_enter, 0);
	}

	protected final void closeActivity() {
		finish();
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/* Waiting Dialog */
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getText(R.string.progress_message));
		progressDialog.setIndeterminate(true);
		// Outside touches cannot cancel it, but BACK can, and that reaches CBCancelListener.
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnCancelListener(new CBCancelListener(this));
	}

	/**
	 * Closes the activity on BACK; other keys are passed on.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// BACK always returns true after closing, so the default back handling never runs.
		boolean handled = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			closeActivity();
			break;
		default:
			/* Allow button event to bubble up */
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	protected void onPause() {
		// Marks the activity hidden, paired with markVisible in onResume.
		super.onPause();
		// Paired with markVisible in onResume.
		GCMIntentService.markHidden(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Marks the activity visible and then clears any shown push notification.
		GCMIntentService.markVisible(this);
		PushService.cancelNotification(this);
	}

	/**
	 * Process user interaction for apprater
	 */
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// Every interaction is also passed to AppRater.
		AppRater.onUserInteraction(this);
	}

}
