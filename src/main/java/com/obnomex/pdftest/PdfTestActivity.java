/*
 * Base activity for the test screens. It opens issues in a PDF viewer with chosen zoom flags,
 * shows update and check-result dialogs, and owns a progress dialog that other code toggles
 * through showProgress and hideProgress. The dialog exists only after onCreate, and both toggles
 * check for null, so calls made before that are ignored. Cancelling the dialog closes the activity
 * through PdfTestCancelListener.
 */
package com.obnomex.pdftest;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.cache2.ForceUpdateCheck;
import com.obnomex.p4p.cache2.Issue;
import com.obnomex.pdf.PdfViewer;
import com.obnomex.resources.ResourceIds;
import com.obnomex.resources.ResourceStrings;
import com.obnomex.resources.StringIds;
import com.obnomex.util.gui.ProgressHandler;

import java.util.ArrayList;

public class PdfTestActivity extends P4PActivity implements ProgressHandler {

	private ProgressDialog progressDialog;

	/**
	 * Builds a viewer for the issue at initialPage, applies both zoom flags before opening, and
	 * returns the result of open().
	 */
	protected final boolean openDocument( Issue item, int initialPage, boolean isMagazineSubscription,
			boolean portraitZoom, boolean landscapeZoom ) {
		PdfViewer v = buildIssueViewer( item, initialPage, false );
		v.setPortraitZoom( portraitZoom );
		v.setLandscapeZoom( landscapeZoom );
		return v.open();
	}

	/**
	 * Builds a report from the session's main JSON and shows its entries, one per line, in a plain
	 * dialog.
	 */
	final void showUpdateCheckResults() {
		ArrayList<String> results = ForceUpdateCheck.buildReport(
				PdfTestApp.getInstance().getSession().getMainJson() );
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		builder.setTitle( "ForceUpdateCheck test results" );
		builder.setMessage( TextUtils.join( "\n", results ) );
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	protected final void showMessageDialog( final String title, final String message,
			final String url ) {
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		builder.setMessage( message );
		builder.setPositiveButton( ResourceStrings.openUpdate, new UrlOpenListener( this, url ) );
		// Because the dialog cannot be cancelled, it closes only through the positive button, and
		// UrlOpenListener decides what happens then.
		builder.setCancelable( false );
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Public, with a View parameter, so a layout's onClick attribute can call it.
	 */
	public void finishFromLayout( View view ) {
		closeActivity();
	}

	@Override
	public final void showProgress() {
		if ( progressDialog != null ) {
			progressDialog.show();
		}
	}

	@Override
	public final void hideProgress() {
		// Only a dialog that is showing is dismissed.
		if ( progressDialog != null && progressDialog.isShowing() ) {
			progressDialog.dismiss();
		}
	}

	protected final void closeActivity() {
		finish();
		// Passing 0, 0 turns off the exit transition animation.
		overridePendingTransition( 0, 0 );
	}

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		progressDialog = new ProgressDialog( this );
		progressDialog.setMessage( getText( ResourceStrings.loading ) );
		progressDialog.setIndeterminate( true );
		progressDialog.setCanceledOnTouchOutside( false );
		// Cancelling the loading dialog closes the activity.
		progressDialog.setOnCancelListener( new PdfTestCancelListener( this ) );
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		MenuInflater mi = getMenuInflater();
		mi.inflate( StringIds.mainMenu, menu );
		return true;
	}

	@Override
	public boolean onMenuItemSelected( int featureId, MenuItem item ) {
		if ( item.getItemId() == ResourceIds.menuSupport ) {
			sendSupportEmail( ResourceStrings.supportRecipient, ResourceStrings.supportSubject,
					ResourceStrings.supportBody );
		} else if ( item.getItemId() == ResourceIds.menuHelloMessages ) {
			layoutShowAllHelloMessages( null );
		} else if ( item.getItemId() == ResourceIds.menuInappMessages ) {
			layoutShowAllInappMessages( null );
		} else if ( item.getItemId() == ResourceIds.menuUpdateCheck ) {
			showUpdateCheckResults();
		}
		// The superclass still receives every item, handled or not, and its result is returned.
		return super.onMenuItemSelected( featureId, item );
	}

}
