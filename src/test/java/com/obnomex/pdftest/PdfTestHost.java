package com.obnomex.pdftest;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.MarketBillingStandIn;
import com.obnomex.p4p.cache2.MergedIssue;
import com.obnomex.resources.ResourceIds;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.server.PublisherServer;

/**
 * The host's part for the test app under Robolectric, shared by its launcher and tests: the
 * publisher server stand-in, the market billing service bound to its stand-in, Google's services
 * framework installed, the main looper run until a screen has loaded, and the texts a screen shows.
 */
final class PdfTestHost {
	private PdfTestHost() {
	}

	/**
	 * Starts the server stand-in, binds the intent that the app binds market billing with to its
	 * stand-in and installs com.google.android.gsf.
	 */
	static void setUp() throws Exception {
		PublisherServer.start();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf( app ).setComponentNameAndServiceForBindServiceForIntent(
				new Intent( "com.android.vending.billing.MarketBillingService.BIND" ).setPackage( "com.android.vending" ),
				new ComponentName( app, MarketBillingStandIn.class ), Robolectric.setupService( MarketBillingStandIn.class ).onBind( null ) );
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = "com.google.android.gsf";
		shadowOf( app.getPackageManager() ).installPackage( gsf );
	}

	/** Runs the main looper (and lets background work finish) until done holds, at most 60 s. */
	static void await( BooleanSupplier done ) throws InterruptedException {
		for ( int i = 0; i < 3000 && !done.getAsBoolean(); i++ ) {
			shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 20 ) );
			Thread.sleep( 20 );
		}
		assertTrue( done.getAsBoolean() );
	}

	/** Builds the main screen and runs the looper until the archive grid shows issues. */
	static PdfTestMainActivity startMain() throws Exception {
		final PdfTestMainActivity main = Robolectric.buildActivity( PdfTestMainActivity.class ).setup().get();
		await( () -> archive( main ) != null && archive( main ).adapter != null
				&& archive( main ).adapter.getCount() > 0 );
		return main;
	}

	/** Runs the main looper for about the given time. */
	static void run( long millis ) throws InterruptedException {
		for ( long t = 0; t < millis; t += 20 ) {
			shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 20 ) );
			Thread.sleep( 20 );
		}
	}

	/** The grid cell that shows the issue. */
	static View cell( PdfTestArchivFragment archive, int issueId ) {
		for ( int i = 0; i < archive.adapter.getCount(); i++ ) {
			if ( ( (MergedIssue) archive.adapter.getItem( i ) ).getId() == issueId ) {
				return archive.adapter.getView( i, null, archive.gridView );
			}
		}
		throw new AssertionError( "no issue " + issueId );
	}

	/** Taps the issue's cell as the grid does. */
	static void tap( PdfTestArchivFragment archive, int issueId ) {
		View cell = cell( archive, issueId );
		archive.gridView.performItemClick( cell, 0, 0 );
	}

	/** Taps an issue that is not downloaded yet and waits until it is. */
	static void download( PdfTestArchivFragment archive, int issueId ) throws Exception {
		tap( archive, issueId );
		final ArchivItemHolder holder = (ArchivItemHolder) cell( archive, issueId ).getTag();
		await( () -> holder.state.getStatus() == 3 );
	}

	/** Downloads the issue and taps it again: the reader intent it starts. */
	static Intent downloadAndOpen( PdfTestArchivFragment archive, int issueId ) throws Exception {
		download( archive, issueId );
		tap( archive, issueId );
		Intent started = shadowOf( archive.getActivity() ).getNextStartedActivity();
		assertNotNull( started );
		return started;
	}

	static PdfTestArchivFragment archive( PdfTestMainActivity main ) {
		return (PdfTestArchivFragment) main.getSupportFragmentManager()
				.findFragmentById( ResourceIds.fragmentContainer );
	}

	/** The texts of the visible text views under root, in layout order. */
	static void collectTexts( View root, List<String> out ) {
		if ( root.getVisibility() != View.VISIBLE ) {
			return;
		}
		if ( root instanceof TextView ) {
			CharSequence text = ( (TextView) root ).getText();
			if ( text != null && text.length() > 0 ) {
				out.add( text.toString() );
			}
		}
		if ( root instanceof ViewGroup ) {
			ViewGroup group = (ViewGroup) root;
			for ( int i = 0; i < group.getChildCount(); i++ ) {
				collectTexts( group.getChildAt( i ), out );
			}
		}
	}
}
