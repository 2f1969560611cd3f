/*
 * Application object for the test build. It creates the configuration from PrivateData, registers
 * the reader activities, and shapes the session data after a sync. prepareState collects the
 * documents of every group into one sorted list and makes its first element current. When no
 * products were synced, processSyncItems may start a date check for a probe subscription. The app
 * is also an issue filter that accepts every issue and gives each one the same single product
 * label.
 */
package com.obnomex.pdftest;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.CheckDateTask;
import com.obnomex.p4p.Environment;
import com.obnomex.p4p.InitResult;
import com.obnomex.p4p.LoadItemTask;
import com.obnomex.p4p.ProductEntry;
import com.obnomex.p4p.cache.CacheManager;
import com.obnomex.p4p.cache2.EntitlementCache;
import com.obnomex.p4p.cache2.Group;
import com.obnomex.p4p.cache2.Issue;
import com.obnomex.p4p.cache2.IssueFilter;
import com.obnomex.p4p.cache2.IssueStore;
import com.obnomex.p4p.cache2.Product;
import com.obnomex.p4p.cache2.SevenTexts;
import com.obnomex.p4p.cache2.SubscriptionType;
import com.obnomex.p4p.media.MediaCache;
import com.obnomex.pdf.PdfArticleViewActivity;
import com.obnomex.pdf.PdfHTML5Activity;
import com.obnomex.pdf.PdfIndexActivity;
import com.obnomex.pdf.ReaderRouter;
import com.obnomex.resources.ResourceStrings;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class PdfTestApp extends App implements IssueFilter {
	private static final String[] productIds = new String[] { "free-P4PDemoAndroid" };

	@Override
	public final String getTitle( Environment environment ) {
		return PrivateData.config.title;
	}

	/**
	 * Synchronized, like onUnsupported, so the two never run at the same time on this app
	 * instance.
	 */
	@Override
	public final synchronized boolean processSyncItems( final List<ProductEntry> products,
			final InitResult initResult, final EntitlementCache cache,
			final IssueStore issueStore, final boolean onlyFreeProducts,
			boolean fromCurrentRefresh ) {
		boolean res = super.processSyncItems( products, initResult, cache, issueStore,
				onlyFreeProducts, fromCurrentRefresh );

		// With an empty product list, only groups that have a newest document are searched; within
		// each group, the first PROBE_ABO product is checked.
		if ( products.isEmpty() ) {
			for ( Group grp : getSession().getPlacesJson().getGroups() ) {
				if ( grp.getNewestDocument() != null ) {

					for ( Product product : grp.getProducts() ) {
						if ( product.getType() == SubscriptionType.PROBE_ABO ) {
							// active test-only product
							if ( grp.getProperties().getProbeAboDays() > 0 ) {
								// The task runs with the product id, and PdfProbeListener
								// activates the probe subscription for this group's newest
								// document once the date arrives.
								CheckDateTask task = new CheckDateTask( grp, null, new PdfProbeListener( this, grp ) );
								task.execute( new String[] { product.getProductId() } );
								// Registered as a cache source on this early return too, so both
								// exits do this step.
								cache.addSource( this );
								return res;
							}
							// A zero or negative day count skips the group's remaining products,
							// and the search moves on to the next group.
							break;
						}
					}
				}
			}
		}
		cache.addSource( this );
		return res;
	}

	@Override
	public final boolean accepts( Issue issue ) {
		return true;
	}

	@Override
	public final InitResult prepareState( InitResult in ) {
		// An empty group list produces an empty item list and leaves the current item unchanged.
		if ( in.getPlacesJson().getGroups().size() > 0 ) {
			Vector<Issue> items = new Vector<Issue>();
			for ( Group g : in.getPlacesJson().getGroups() ) {
				items.addAll( g.getDocuments() );
			}
			// After sorting with Issue.DATE_DESC_ORDER, element 0 becomes the current item; groups
			// with no documents at all set it to null.
			Collections.sort( items, Issue.DATE_DESC_ORDER );

			if ( items.size() > 0 ) {
				in.setCurrentItem( items.get( 0 ) );
			} else {
				in.setCurrentItem( null );
			}

			in.setItems( items );
		} else {
			in.setItems( new Vector<Issue>() );
		}

		// The cache is loaded on every call, whichever branch ran.
		CacheManager.getInstance().load();
		return in;
	}

	@Override
	public final void onDecision( boolean debug ) {
		getActivity().hideProgress();
		// Progress is hidden first; only status 3 is changed to 1, and only then is the state
		// dispatched again.
		if ( getSession().getStatus() == 3 ) {
			getSession().setStatus( 1 );
			dispatchState();
		}
	}

	@Override
	public final String[] getLabels( Issue issue ) {
		// The same shared array is returned for every issue.
		return productIds;
	}

	@Override
	protected final AppConfig createConfig() {
		// PrivateData must be loaded before its config fields are read below.
		PrivateData.load();
		AppConfig appConfig = new AppConfig( PrivateData.config.appName, PrivateData.config.appVersion,
				PrivateData.config.baseUrl, PrivateData.config.placesPath, PrivateData.config.issuesPath,
				PrivateData.config.downloadPath, PrivateData.config.purchasePath, PrivateData.config.appId,
				PrivateData.config.helloPath, PrivateData.config.mediaPath,
				PrivateData.config.statsPath, PrivateData.config.inappPath, PrivateData.config.registerPath,
				PrivateData.config.storeName, null );
		appConfig.setCustomName( PrivateData.config.customName );
		appConfig.lastError = PrivateData.config.lastError;
		appConfig.connected = PrivateData.config.connected;

		// These fields are static, so the values set here apply process-wide each time a config is
		// created.
		AppConfig.debug = true;
		AppConfig.cacheEnabled = false;
		AppConfig.verbose = false;
		AppConfig.restoreMode = false;
		AppConfig.sandboxMode = true;
		AppConfig.minVersion = 10;

		// Zip media is cached in a .zips folder under the app's external files directory.
		File cacheDir = getExternalFilesDir( null );
		MediaCache.init( new File( cacheDir, ".zips" ) );
		CacheManager.init( getApplicationContext() );

		// Page views go to PdfSASTestReaderActivity; the router is registered only after the
		// index, article and HTML5 activities are set.
		ReaderRouter pagerConfig = new ReaderRouter( this,
				PdfSASTestReaderActivity.class );
		pagerConfig.setIndexActivity( PdfIndexActivity.class );
		pagerConfig.setArticleActivity( PdfArticleViewActivity.class );
		pagerConfig.setHtml5Activity( PdfHTML5Activity.class );
		pagerConfig.register();

		return appConfig;
	}

	@Override
	public final SevenTexts createAboProvider() {
		return new SevenTexts( getText( ResourceStrings.aboTitle ),
				getText( ResourceStrings.aboMessage ), getText( ResourceStrings.aboBuy ),
				getText( ResourceStrings.aboWeek ), getText( ResourceStrings.aboMonth ),
				getText( ResourceStrings.aboYear ), getText( ResourceStrings.aboCancel ) );
	}

	@Override
	public final synchronized void onUnsupported() {
		// Starts a LoadItemTask for the current session with a single null argument.
		LoadItemTask task = new LoadItemTask( getSession() );
		task.execute( (Void) null );
	}
}
