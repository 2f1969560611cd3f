package com.obnomex.pdftest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.cache.CacheManager;
import com.obnomex.p4p.cache2.Issue;
import com.obnomex.R;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.SASPageFragment;
import com.obnomex.resources.ResourceIds;
import com.obnomex.uilib.PagerDialog;

import java.io.File;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.PublisherServer;

/** The jobs of the test app, each from PdfTestMainActivity with PdfTestApp and the server stand-in. */
@RunWith( RobolectricTestRunner.class )
@Config( application = PdfTestApp.class )
public class PdfTestMainActivityTest {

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

	/** The grid holds the server's four issues, newest first, each cell with its publication, date and size. */
	@Test
	public void archiveGridShowsTheServersIssues() throws Exception {
		assertEquals( 4, archive.adapter.getCount() );
		assertEquals( 5004, ( (Issue) archive.adapter.getItem( 0 ) ).getId() );
		ArchivItemHolder holder = (ArchivItemHolder) PdfTestHost.cell( archive, 5004 ).getTag();
		assertEquals( "Fakt\n" + PdfTestArchivFragment.dateFormat.format( new Date() ),
				holder.titleView.getText().toString() );
		assertEquals( 0, holder.state.getStatus() );
	}

	/** A tap downloads the issue, the next opens it in the ad reader with the group's zoom flags. */
	@Test
	public void downloadsAndOpensAnIssue() throws Exception {
		Intent started = PdfTestHost.downloadAndOpen( archive, 5004 );
		assertEquals( PdfSASTestReaderActivity.class.getName(), started.getComponent().getClassName() );
		assertTrue( started.getBooleanExtra( "pdfPortrait50zoom", false ) );
		assertFalse( started.getBooleanExtra( "pdfLandscape50zoom", true ) );

		// A long tap offers both zoom flags; the chosen ones go to the reader.
		View cell = PdfTestHost.cell( archive, 5004 );
		assertTrue( archive.onItemLongClick( archive.gridView, cell, 0, 0 ) );
		AlertDialog zoom = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf( zoom ).clickOnItem( 1 );
		zoom.getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
		PdfTestHost.run( 40 );
		started = shadowOf( main ).getNextStartedActivity();
		assertTrue( started.getBooleanExtra( "pdfPortrait50zoom", false ) );
		assertTrue( started.getBooleanExtra( "pdfLandscape50zoom", false ) );
	}

	/** Reading issue 5004: when raw page 3 is shown, an ad page follows it. */
	@Test
	public void readerInsertsAnAdPageAfterPageFour() throws Exception {
		Intent started = PdfTestHost.downloadAndOpen( archive, 5004 );
		final PdfSASTestReaderActivity reader = Robolectric.buildActivity( PdfSASTestReaderActivity.class, started )
				.setup().get();
		PdfTestHost.await( () -> reader.getPageCount() == 6 );
		reader.selectLogicalPage( new int[] { 3 }, false );
		PdfTestHost.await( () -> reader.getPageCount() == 7 );
		assertTrue( reader.getPageAt( 4 ).isCustomPage() );
		PdfTestHost.await( () -> reader.getSupportFragmentManager().getFragments().stream()
				.anyMatch( f -> f instanceof SASPageFragment ) );
	}

	/** Search in issue 5004 runs over the word index that came with the issue: "page 3" is on its third page. */
	@Test
	public void readerSearchesTheDeliveredWordIndex() throws Exception {
		Intent started = PdfTestHost.downloadAndOpen( archive, 5004 );
		final PdfSASTestReaderActivity reader = Robolectric.buildActivity( PdfSASTestReaderActivity.class, started )
				.setup().get();
		PdfTestHost.await( () -> reader.getPageCount() == 6 );
		reader.requestOverlay();
		reader.findViewById( R.id.overlaySearch ).performClick();
		( (EditText) reader.findViewById( R.id.overlaySearchBox ) ).setText( "page 3" );
		final ListView list = (ListView) reader.findViewById( R.id.overlaySearchList );
		// one hit and the count row
		PdfTestHost.await( () -> list.getAdapter() != null && list.getAdapter().getCount() == 2 );
		list.performItemClick( list.getAdapter().getView( 0, null, list ), 0, 0 );
		PdfTestHost.await( () -> PdfReaderActivity.getSearchAdapter().getSelectedResult() != null );
		assertEquals( 2, PdfReaderActivity.getSearchAdapter().getSelectedResult().getPage().getIndex() );
	}

	/** In selection mode two downloaded issues are picked; confirming loads them and ends the mode. */
	@Test
	public void selectsSeveralIssues() throws Exception {
		PdfTestHost.download( archive, 5003 );
		PdfTestHost.download( archive, 5004 );
		archive.topPanel.performClick();
		assertTrue( archive.gridController.isSelecting() );
		assertEquals( View.VISIBLE, archive.bottomPanel.getVisibility() );
		PdfTestHost.tap( archive, 5003 );
		PdfTestHost.tap( archive, 5004 );
		ArchivItemHolder holder = (ArchivItemHolder) PdfTestHost.cell( archive, 5004 ).getTag();
		assertTrue( archive.gridController.isSelected( holder.issue ) );
		assertTrue( archive.bottomPanel.isEnabled() );

		archive.bottomPanel.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
		PdfTestHost.run( 40 );
		assertFalse( archive.gridController.isSelecting() );
		assertEquals( View.GONE, archive.bottomPanel.getVisibility() );
		PdfTestHost.await( () -> !archive.progressDialog.isShowing() );
		assertFalse( archive.gridController.isSelected( holder.issue ) );
	}

	/**
	 * A bookmark of a downloaded issue is listed, opens the issue at its page and can be deleted; a
	 * local file's bookmark, filed as the file opener's viewer files it, stays in its own group.
	 */
	@Test
	public void listsOpensAndDeletesBookmarks() throws Exception {
		PdfTestHost.download( archive, 5004 );
		Issue issue = App.getInstance().getStore().getIssue( 5004 );
		CacheManager.getInstance().getGroup( CacheManager.buildFileName( issue.getGroupId(), issue.getId(),
				issue.getReleaseDate().getTime() ) ).addItem( Bitmap.createBitmap( 20, 30, Bitmap.Config.ARGB_8888 ), 2 );
		File pdf = new File( main.getFilesDir(), "local.pdf" );
		pdf.createNewFile();
		FileOpenerActivity opener = Robolectric.buildActivity( FileOpenerActivity.class,
				new Intent( Intent.ACTION_VIEW, Uri.fromFile( pdf ) ) ).setup().get();
		opener.findViewById( ResourceIds.openButton ).performClick();
		String fileGroup = shadowOf( opener ).getNextStartedActivity().getStringExtra( "PDF_BOOKMARKS_PREFFIX" );
		CacheManager.getInstance().getGroup( fileGroup ).addItem( Bitmap.createBitmap( 20, 30, Bitmap.Config.ARGB_8888 ), 0 );

		main.onMenuItemSelected( 0, new RoboMenuItem( ResourceIds.menuBookmarks ) );
		PdfTestHost.run( 200 );
		final PdfTestBookmarksFragment bookmarks = (PdfTestBookmarksFragment) main.getSupportFragmentManager()
				.findFragmentById( ResourceIds.fragmentContainer );
		assertEquals( 1, bookmarks.bookmarkAdapter.getCount() );

		View cell = bookmarks.bookmarkAdapter.getView( 0, null, bookmarks.gridView );
		bookmarks.gridView.performItemClick( cell, 0, 0 );
		Intent started = shadowOf( main ).getNextStartedActivity();
		assertEquals( PdfSASTestReaderActivity.class.getName(), started.getComponent().getClassName() );
		assertEquals( 2, started.getIntExtra( "PDF_START_RAW_PAGE_IDX", -1 ) );

		bookmarks.firstPanel.performClick();
		bookmarks.gridView.performItemClick( cell, 0, 0 );
		bookmarks.thirdPanel.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
		PdfTestHost.run( 40 );
		PdfTestHost.await( () -> bookmarks.bookmarkAdapter.getCount() == 0 );
		assertTrue( CacheManager.getInstance().getGroup( fileGroup ).hasId( 0 ) );

		// Back returns to the archive.
		main.onMenuItemSelected( 0, new RoboMenuItem( ResourceIds.menuBack ) );
		PdfTestHost.run( 200 );
		assertTrue( main.getSupportFragmentManager().findFragmentById( ResourceIds.fragmentContainer )
				instanceof PdfTestArchivFragment );
	}

	/** Support writes a mail to the server's feedback address. */
	@Test
	public void menuSupportWritesAMail() {
		main.onMenuItemSelected( 0, new RoboMenuItem( ResourceIds.menuSupport ) );
		Intent mail = shadowOf( main ).getNextStartedActivity();
		assertEquals( Intent.ACTION_SENDTO, mail.getAction() );
		assertEquals( "mailto:epaper@localhost", mail.getDataString() );
	}

	/** Hello messages and in-app messages each show the server's messages in a pager dialog. */
	@Test
	@Config( qualifiers = "pl" )
	public void menuShowsHelloAndInappMessages() {
		Dialog before = ShadowDialog.getLatestDialog();
		main.onMenuItemSelected( 0, new RoboMenuItem( ResourceIds.menuHelloMessages ) );
		Dialog hello = ShadowDialog.getLatestDialog();
		assertTrue( hello != before && hello instanceof PagerDialog && hello.isShowing() );
		hello.dismiss();
		main.onMenuItemSelected( 0, new RoboMenuItem( ResourceIds.menuInappMessages ) );
		Dialog inapp = ShadowDialog.getLatestDialog();
		assertTrue( inapp != hello && inapp instanceof PagerDialog && inapp.isShowing() );
	}

	/** Update check shows the ForceUpdateCheck report, with the server's minimum versions. */
	@Test
	public void menuUpdateCheckShowsTheReport() {
		main.onMenuItemSelected( 0, new RoboMenuItem( ResourceIds.menuUpdateCheck ) );
		AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals( "ForceUpdateCheck test results", shadowOf( report ).getTitle().toString() );
		String message = shadowOf( report ).getMessage().toString();
		assertTrue( message.contains( "This dialog shows results of ForceUpdateCheck" ) );
		assertTrue( message.contains( "OS: default minVersion:  1.0" ) && message.contains( "4.1.1 --> 0.9" ) );
	}

	/** With no purchases, the sync grants the publication's trial from the server's date. */
	@Test
	public void grantsTheTrial() throws Exception {
		final Issue newest = App.getInstance().getSession().getCurrentItem();
		assertNotNull( newest );
		PdfTestHost.await( () -> App.getInstance().getCache()
				.findSubscription( newest.getPublication(), new Date() ) != null );
	}
}
