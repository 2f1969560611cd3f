package com.obnomex.pdftest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.obnomex.p4p.App;
import com.obnomex.p4p.InitResult;
import com.obnomex.resources.ResourceStrings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.PublisherServer;

/** The rules and error paths of the archive screen that the jobs rest on. */
@RunWith( RobolectricTestRunner.class )
@Config( application = PdfTestApp.class )
public class PdfTestArchivFragmentTest {

	private PdfTestMainActivity main;
	private PdfTestArchivFragment archive;

	@Before
	public void setUp() throws Exception {
		PdfTestHost.setUp();
		main = PdfTestHost.startMain();
		archive = PdfTestHost.archive( main );
	}

	@After
	public void tearDown() {
		PublisherServer.stop();
	}

	private static AlertDialog latest() throws Exception {
		PdfTestHost.run( 40 );
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** A connection error and a denied access each end the screen, by the button or by cancelling. */
	@Test
	public void loadErrorsFinishTheScreen() throws Exception {
		archive.onResult( new InitResult( -1 ) );
		AlertDialog error = latest();
		assertEquals( main.getText( ResourceStrings.connectionError ).toString(),
				shadowOf( error ).getMessage().toString() );
		error.cancel();
		PdfTestHost.run( 40 );
		assertTrue( main.isFinishing() );

		PdfTestMainActivity second = Robolectric.buildActivity( PdfTestMainActivity.class ).setup().get();
		PdfTestHost.archive( second ).onResult( new InitResult( -1000 ) );
		AlertDialog denied = latest();
		assertEquals( main.getText( ResourceStrings.accessDenied ).toString(),
				shadowOf( denied ).getMessage().toString() );
		denied.getButton( DialogInterface.BUTTON_NEGATIVE ).performClick();
		PdfTestHost.run( 40 );
		assertTrue( second.isFinishing() );
	}

	/** The update prompt opens the store link and closes; without a link it shows the update report. */
	@Test
	public void updatePromptOpensTheStoreOrShowsTheReport() throws Exception {
		InitResult update = new InitResult( 100 );
		update.setMainJson( App.getInstance().getSession().getMainJson() );
		archive.onResult( update );
		latest().getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
		PdfTestHost.run( 40 );
		Intent store = shadowOf( main ).getNextStartedActivity();
		assertEquals( Intent.ACTION_VIEW, store.getAction() );
		assertEquals( "market://details?id=com.obnomex.pdftest", store.getDataString() );
		assertTrue( main.isFinishing() );

		main.showMessageDialog( null, "update", "" );
		latest().getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
		assertEquals( "ForceUpdateCheck test results", shadowOf( latest() ).getTitle().toString() );
	}

	/**
	 * In selection mode an issue that is not downloaded can't be picked and a long tap does nothing;
	 * cancelling the confirmation keeps the pick, the cancel button drops it and ends the mode.
	 */
	@Test
	public void selectionRules() throws Exception {
		PdfTestHost.download( archive, 5004 );
		View fresh = PdfTestHost.cell( archive, 5001 );
		assertFalse( archive.onItemLongClick( archive.gridView, fresh, 0, 0 ) );
		archive.topPanel.performClick();
		View loaded = PdfTestHost.cell( archive, 5004 );
		assertFalse( archive.onItemLongClick( archive.gridView, loaded, 0, 0 ) );
		PdfTestHost.tap( archive, 5001 );
		assertFalse( archive.gridController.isSelected( ( (ArchivItemHolder) fresh.getTag() ).issue ) );
		assertFalse( archive.bottomPanel.isEnabled() );

		PdfTestHost.tap( archive, 5004 );
		archive.bottomPanel.performClick();
		latest().getButton( DialogInterface.BUTTON_NEGATIVE ).performClick();
		PdfTestHost.run( 40 );
		assertTrue( archive.gridController.isSelected( ( (ArchivItemHolder) loaded.getTag() ).issue ) );

		archive.middlePanel.performClick();
		assertFalse( archive.gridController.isSelecting() );
		assertFalse( archive.gridController.isSelected( ( (ArchivItemHolder) loaded.getTag() ).issue ) );
		assertEquals( View.VISIBLE, archive.topPanel.getVisibility() );
		// Back in normal mode, a tap on a downloaded issue opens it again.
		PdfTestHost.tap( archive, 5004 );
		assertTrue( shadowOf( main ).getNextStartedActivity() != null );
	}

	/** Cancelling the progress dialog closes the screen. */
	@Test
	public void cancellingProgressClosesTheScreen() throws Exception {
		main.showProgress();
		ShadowDialog.getLatestDialog().cancel();
		PdfTestHost.run( 40 );
		assertTrue( main.isFinishing() );
	}
}
