/*
 * Acts as the process-wide Application that ties startup, stored entitlements, purchases and issue
 * downloads together. onCreate installs the config and the static instance, initServices sets up
 * the disk, download and payment libraries, and initStorage opens the encrypted entitlement cache
 * and issue store that most other methods read. initialize runs an AppInitTask whose outcome is
 * delivered through dispatchState to the listener or activity. Purchases and restores rebuild the
 * cache and then call processPendingTasks, which checks entries with the server inline or on a
 * background thread. Cache-touching methods synchronize on this instance, and the syncThread and
 * reportThread fields keep each kind of background work to one thread at a time.
 */
package com.obnomex.p4p;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;

import com.obnomex.pdf.ZipPartsJoiner;
import com.obnomex.p4p.cache.CacheManager;
import com.obnomex.p4p.cache2.CachedItem;
import com.obnomex.p4p.cache2.DateRange;
import com.obnomex.p4p.cache2.Download;
import com.obnomex.p4p.cache2.EntitlementCache;
import com.obnomex.p4p.cache2.Entry;
import com.obnomex.p4p.cache2.Group;
import com.obnomex.p4p.cache2.Issue;
import com.obnomex.p4p.cache2.IssueDownload;
import com.obnomex.p4p.cache2.IssueFilter;
import com.obnomex.p4p.cache2.IssueStore;
import com.obnomex.p4p.cache2.Job;
import com.obnomex.p4p.cache2.Product;
import com.obnomex.p4p.cache2.ProductDocumentPair;
import com.obnomex.p4p.cache2.SevenTexts;
import com.obnomex.p4p.cache2.Token;
import com.obnomex.paylib.PayCallback;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.Purchase;
import com.obnomex.paylib.PurchaseListener;
import com.obnomex.pushlib.PushStore;
import com.obnomex.util.DateUtil;
import com.obnomex.util.Log2;
import com.obnomex.util.UpdateableTextStore;
import com.obnomex.util.disk.DiskCache;
import com.obnomex.util.download.cache.CacheEntry;
import com.obnomex.util.download.cache.CompletionListener;
import com.obnomex.util.download.cache.DownloadManager;
import com.obnomex.util.download.cache.DownloadScheduler;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class App extends Application implements DecisionCallback, PayCallback, CompletionListener {
	/**
	 * Single-thread pool shared through getExecutor, so tasks given to it run one at a time in the
	 * order they were submitted.
	 */
	private static ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Set in onCreate; getInstance returns null before Android has created the application.
	 */
	private static App instance = null;
	
	/**
	 * Non-null while a load is running, so initialize returns true without starting a second one;
	 * dispatchState clears it unless the state is marked skipped.
	 */
	ExecutorAsyncTask<Boolean, Void, InitResult> loadTask = null;

	/**
	 * Filled lazily by initialize when still null; initStorage concatenates it into every key
	 * derivation, so its value at that call decides which keys the stores use.
	 */
	protected String appKey = null;
	
	private P4PActivity activity;
	/**
	 * Latest load result, read by initialize to decide whether a new load is needed; dispatchState
	 * replaces null with a status -1000 result.
	 */
	private InitResult state;
	private EntitlementCache cache;
	private IssueStore dataStore;
	private UpdateableTextStore storage;
	/**
	 * Receives the result in dispatchState; when null the activity shows the state instead.
	 */
	private ItemCallback initListener;
	/**
	 * Makes initServices run its setup only once; it is set only after every library has been
	 * initialized.
	 */
	private boolean initialized = false;

	/**
	 * Non-null while a verification thread runs; processPending resets it, and processPendingTasks
	 * will not start another while it is set.
	 */
	private Thread syncThread = null;
	/**
	 * Non-null while download reports are being sent; sendDownloadReports resets it when done.
	 */
	private Thread reportThread = null;
	
	private Class<?> activityClass = null;
	
	/**
	 * Timeout dialog scheduled by scheduleConfirm and cleared in dispatchState.
	 */
	ConfirmDialog pendingTask = null;
	
	public abstract String getTitle(Environment e);
	public abstract SevenTexts createAboProvider();
	
	protected abstract AppConfig createConfig();
	protected void onPostInit() {}
	
	public static boolean isDevBuild() { return false; }
	public static String getDefaultSuffix() { return ""; }	
	
	public App() {}
	
	/**
	 * Lets an App be built around an existing Application by attaching that context as its base.
	 */
	public App(Application context) {
		this.attachBaseContext(context);
	}

	/**
	 * Starts a purchase only when the purchase key equals the product id ignoring case, then uses
	 * the product id's spelling as the SKU; returns null on a mismatch, otherwise whatever PayLib
	 * returns.
	 */
	public static String startPurchase(Activity activity, PurchaseListener listener, Product product, Purchase purchase, Object extra) {
		String result = null;
		// only start the purchase when it matches the given product
		if(purchase.getKey().equalsIgnoreCase(product.getProductId())) {
			purchase.setSku(product.getProductId());
			result = PayLib.getInstance().startPurchase(activity, listener, purchase, extra);
		}
		
		return result;
	}

	public static ExecutorService getExecutor() {
		return executor;
	}

	public static App getInstance() {
		return instance;
	}

	public static boolean isTestMode() { return false; }
	
	public static boolean isSandbox() { return false; }

	/**
	 * Refreshes every cached item that reports itself valid; invalid ones are left untouched.
	 */
	public static void cancelPendingSessions() {
		for(CachedItem item: CachedItem.listAll())
			if(item.isValid())
				item.refresh();
	}
	
	protected static void onPreLaunch() {}
	
	public static boolean isLegacyMode() { return false; }
	
	final String getAppKey() { return this.appKey; }

	protected void initLibs() {
		PayLib.init(this);
	}
	
	/**
	 * Walks all download entries, reading each entry name as an issue id and looking it up first
	 * in the places data, then in the store. An unknown id is committed; an issue the filter
	 * rejects is removed from the store, committed and its cache group dropped. A non-numeric name
	 * throws NumberFormatException, which the catch swallows, so that entry is skipped.
	 */
	private synchronized void refreshAbos(IssueFilter filter) {
		for(CacheEntry entry: DownloadManager.getInstance().getEntries()) {
			try {
				int id = Integer.parseInt(entry.getName());
				Issue issue = this.state.getPlacesJson().getDocument(id);
				if(issue == null)
					issue = this.getStore().getIssue(id);
				
				if(issue == null) {
					entry.commit();
					continue;
				}
				
				if(!filter.accepts(issue)) {
					App.getInstance().getStore().removeIssue(issue);
					entry.commit();
					if(CacheManager.getInstance() != null)
						CacheManager.getInstance().removeGroup(issue.getId());
				}
			} catch (Throwable err) { /* IGNORE */ }
		}
	}
	
	/**
	 * Picks one of three download sources: in sandbox mode a page-by-page issue loads its first
	 * part zip with size -101; otherwise a mirror URL, when present, is tried before the zip path;
	 * else the zip path alone with the known PDF size.
	 */
	public static CacheEntry buildDownloadTask(Issue issue) {
		CacheEntry result;
		if(issue.isPageByPage() && issue.getPublication().getProperties().isPageByPageDownload() && AppConfig.sandboxMode)
			result = DownloadManager.getInstance().createEntry(issue.getIdString(), issue.getPartZipName(1), issue.getRevisionKey(), -101);
		else {
			String url = issue.getAkamaiPdfUrl();
			if(url == null)
				result = DownloadManager.getInstance().createEntry(issue.getIdString(), issue.getZipPath(), issue.getRevisionKey(), issue.getPdfSize());
			else
				result = DownloadManager.getInstance().createMirroredEntry(issue.getIdString(), new String[] { url, issue.getZipPath() }, issue.getRevisionKey(), issue.getPdfSize());
		}
		
		return result;
	}

	/**
	 * Same choice for the preview archive, always with size -101, listing the preview URL before
	 * the zip path when one exists.
	 */
	public static CacheEntry buildSupplementDownloadTask(Issue issue) {
		String url = issue.getPreviewUrl();
		return url == null ? DownloadManager.getInstance().createEntry(issue.getPreviewName(), issue.getPreviewZipPath(), issue.getRevisionKey(), -101)
				: DownloadManager.getInstance().createMirroredEntry(issue.getPreviewName(), new String[] { url, issue.getPreviewZipPath() }, issue.getRevisionKey(), -101);
	}

	/**
	 * Returns true when the product key was already used, since nothing needs doing then. Returns
	 * false when the product is missing, is not a single purchase, has no matching issue, or
	 * anything throws. Otherwise it records the purchase without starting a download.
	 */
	private synchronized boolean activateSinglePurchase(String productId, String source) {
		boolean activated = true;
		try {
			if(!this.cache.hasUsedKey(productId)) {
				Product product = this.state.getPlacesJson().findProduct(productId);
				if(product == null)
					activated = false;
				else if(product.getType() != com.obnomex.p4p.cache2.SubscriptionType.SINGLE_PURCHASE)
					activated = false;
				else {
					Issue issue = product.getEdition().findDocumentForProduct(product);
					if(issue == null)
						activated = false;
					else
						this.applyPurchase(new ProductDocumentPair(product, issue), source, false);
				}
			}
		} catch (Throwable err) {
			activated = false;
		}
		
		return activated;
	}

	/**
	 * Ignores probe, single, coupon and invalid products. If the edition has no issue yet, a
	 * missing end date becomes one day after the current date, and the temporary subscription is
	 * skipped only when that falls before the start. With a newest issue, the start moves back to
	 * its release so that issue is covered, and a missing end becomes release plus one day. For
	 * example, start on day 10 with the newest release on day 5 gives the range day 5 to day 6.
	 */
	private synchronized boolean scheduleAbo(String productId, String source, Date startDate, Date endDate) {
		boolean scheduled = false;
		try {
			Product product = this.state.getPlacesJson().findProduct(productId);
			if(product != null) {
				switch(product.getType()) {
					case PROBE_ABO:
					case SINGLE_PURCHASE:
					case COUPON_PURCHASE:
					case INVALID:
						break;
					default:
						Issue newest = product.getEdition().getNewestDocument();
						if(newest == null) {
							if(endDate == null) {
								// no end date known: one day from now
								AppSession.getInstance();
								endDate = DateUtil.addDays(AppSession.currentDate(), 1);
								if(endDate.before(startDate))
									break;
							}
							
							this.cache.addTempSubscription(product.getEdition(), startDate, endDate, source);
							scheduled = true;
							break;
						}
						
						if(startDate.after(newest.getReleaseDate()))
							startDate = newest.getReleaseDate();
						if(endDate == null)
							endDate = DateUtil.addDays(newest.getReleaseDate(), 1);
						if(!endDate.before(startDate)) {
							this.cache.addTempSubscription(product.getEdition(), startDate, endDate, source);
							scheduled = true;
						}
						break;
				}
			}
		} catch (Throwable err) { /* IGNORE */ }
		
		return scheduled;
	}

	/**
	 * Registers the crash reporter only when the title for the current environment is non-empty.
	 */
	public final void registerCrashReporting(Activity activity) {
		String appId = getTitle(AppConfig.environment);
		if(appId != null && appId.length() != 0)
			net.hockeyapp.android.CrashManager.register(activity, appId, new HockeyConfig(this));
	}

	public final void setActivity(P4PActivity activity) {
		this.activity = activity;
	}

	/**
	 * Source tag has the form android.probeAbo.<publication id>.<ISO release date>; the period is
	 * computed from the server-supplied current date, then pending entries are checked on a
	 * background thread.
	 */
	public final void activateProbeAbo(Issue issue, CurrentDateResult request, boolean notify) {
		Product product = issue.getPublication().getRoot().findProduct(request.productId);
		String source = "android.probeAbo." + issue.getPublication().getId() + "." + AppConfig.isoDateFormat.format(issue.getReleaseDate());
		DateRange period = EntitlementCache.computePeriod(product, request.currentDate, issue);
		App.instance.cache.addSubscription(issue.getPublication().getRoot(), product, period.start, period.end, source);
		App.instance.processPendingTasks(true);
	}

	/**
	 * Single purchases become one-time purchases; the ABO types become subscriptions whose period
	 * starts from the current session date. Any other type adds nothing, but pending entries are
	 * still processed, and the download starts only when requested.
	 */
	public final void applyPurchase(ProductDocumentPair pair, String source, boolean download) {
		if(pair == null)
			return;
		
		switch(pair.product.getType()) {
			case SINGLE_PURCHASE:
				App.instance.cache.addOneTimePurchase(pair.document, pair.product, source);
				break;
			case ABO_30:
			case ABO_60:
			case ABO_90:
			case ABO_180:
			case ABO_365:
			case ABO_XDAYS:
				Product product = pair.product;
				AppSession.getInstance();
				DateRange period = EntitlementCache.computePeriod(product, AppSession.currentDate(), pair.document);
				App.instance.cache.addSubscription(pair.document.getPublication(), pair.product, period.start, period.end, source);
				break;
			default:
				break;
		}
		
		App.instance.processPendingTasks(true);
		if(download)
			this.downloadIssue(pair.document);
	}

	/**
	 * Each file name is the MD5 of the suffix, the value from fetchWifiMac and an extension,
	 * stored in the external files directory. Entitlements use the secondary key; the issue
	 * archive and push store use the tertiary key, all derived from suffix plus appKey. Both
	 * stores are loaded here, before any other method reads them.
	 */
	public synchronized void initStorage(String suffix) {
		final String androidId = AppSession.fetchWifiMac(getApplicationContext());
		String amFile = AppSession.md5(suffix + androidId + ".am");
		String archFile = AppSession.md5(suffix + androidId + ".arch");
		File am = new File(getExternalDir(), amFile);
		File arch = new File(getExternalDir(), archFile);
		cache = new EntitlementCache(am.getAbsolutePath(), AppConfig.instance.deriveKeySecondary(suffix + appKey));
		cache.ensureLoaded();
		dataStore = new IssueStore(arch.getAbsolutePath(), AppConfig.instance.deriveKeyTertiary(suffix + appKey));
		dataStore.ensureLoaded();
		
		String pushPath = AppSession.md5(suffix + androidId + ".push");
		PushStore.init((new File(getExternalDir(), pushPath)).getAbsolutePath(), AppConfig.instance.deriveKeyTertiary(suffix + appKey));
	}

	@Override
	public final void onReceipt(String productId, String source) {
		// The activation result is discarded; an unusable receipt simply changes nothing.
		this.activateSinglePurchase(productId, source);
	}
	
	@Override
	public final void onSubscription(String productId, String source, Date startDate, Date endDate) {
		// Passes null as the end date, so scheduleAbo derives the end from the newest issue or the
		// current date.
		this.scheduleAbo(productId, source, startDate, null);
	}

	/**
	 * Runs on the report thread. Downloads are finished only when the call succeeds and the server
	 * replies ok; the store is saved either way, and clearing reportThread lets sendReports start
	 * again.
	 */
	final synchronized void sendDownloadReports(List<IssueDownload> downloads) {
		try {
			ApiResult result = SubscriptionApi.sendReport(this.state.getMainJson().getDownloadsReportUrl(), downloads);
			if(result.success && ((ReportSendResult) result.value).ok) {
				for(IssueDownload download: downloads)
					download.finish();
				Log.i("PdfDownloadReport", "Downloaded issues reported: " + downloads.size());
			}
		} catch (Throwable err) {
			Log.e("PdfDownloadReport", "Error sending reports", err);
		}
		
		this.getStore().save();
		this.reportThread = null;
	}
	
	/**
	 * Entries for unknown places are skipped. A one-day entry becomes a one-time purchase of the
	 * given document, or of the newest one when the id is negative. Longer entries get a period
	 * computed from the entry date, and the product is rebuilt with that period's span. Pending
	 * entries are then checked inline on this thread.
	 */
	public final synchronized void importIssues(Vector<PdfDocumentEntry> entries) {
		for(int i = 0; i < entries.size(); i++) {
			PdfDocumentEntry entry = entries.get(i);
			Group g = this.state.getPlacesJson().findGroup(entry.pdfPlace);
			if(g == null)
				continue;
			
			Product p = new Product(g, entry.documentKey, entry.days);
			if(entry.days == 1) {
				Issue document = null;
				if(entry.pdfDocument >= 0)
					document = g.findDocumentById(entry.pdfDocument);
				else
					document = g.getNewestDocument();
				
				if(document != null)
					this.cache.addOneTimePurchase(document, p, "");
			}
			else {
				DateRange p1 = EntitlementCache.computePeriod(p, entry.date, g.getNewestDocument());
				p = new Product(g, entry.documentKey, p1.span);
				this.cache.addSubscription(g, p, p1.start, p1.end, "");
			}
		}
		
		this.processPendingTasks(false);
	}
	
	public static InitResult passState(InitResult state) { return state; }
	/**
	 * Drops the extra info before the state is handed on.
	 */
	public static InitResult detachState(InitResult state) { state.setExtraInfo(null); return state; }
	public final void setActivityClass(Class<?> klass) { this.activityClass = klass; }

	/**
	 * Registers the app as completion listener and, when the config is paused and the entry status
	 * is not 3, adds an IssueDownload listener so the finished download can be reported. The issue
	 * is stored and saved before starting. It is marked consumed when already granted, or when its
	 * publication holds a voucher valid today. Entries with status 3 are not started, so the
	 * method returns false for them.
	 */
	public final boolean downloadIssue(Issue issue) {
		boolean started = false;
		final IssueStore s = App.getInstance().getStore();
		CacheEntry entry = App.buildDownloadTask(issue);
		DownloadScheduler task = entry.getTask(true);
		task.addCompletionListener(App.this);
		if(AppConfig.instance.isPaused() && entry.getStatus() != 3) {
			IssueDownload dl = s.getOrCreateDownload(issue, cache.getLabels(issue));
			if(dl != null)
				task.addCompletionListener(dl);
		}
				
		s.addIssue(issue, true);
		s.save();
		
		if(!this.cache.isGranted(issue)) {
			Group publication = issue.getPublication();
			AppSession.getInstance();
			if(this.cache.hasVoucher(publication, AppSession.currentDate()))
				this.cache.markConsumed(issue);
		}
		else {
			this.cache.markConsumed(issue);
		}
		
		if(entry.getStatus() != 3) {
			if(Issue.isSplitZip(entry.getUrl()))
				task.addPostProcessor(new ZipPartsJoiner(entry.getDir(), issue.getPartsPattern(), false));
			started = task.start();
		}
		
		return started;
	}
	
	/**
	 * Returns true when a load is started or already running, and false when PayLib is missing or
	 * a cached state is dispatched directly. The listener is replaced even when a load is running,
	 * so the newest caller gets the result.
	 */
	public final synchronized boolean initialize(ItemCallback itemCallback) {
		if(itemCallback == null) {
			throw new IllegalArgumentException("Valid instance of AppInitListener must be supplied..");
		}
		
		this.initListener = itemCallback;
		if(this.loadTask != null)
			return true;

		Boolean alreadyExists = Boolean.FALSE;
		
		// The key is the Android id followed by the SD card id, computed once per process.
		if(this.appKey == null)
			this.appKey = AppSession.getAndroidId(getApplicationContext()) + AppSession.readSdCardId();

		if(PayLib.getInstance() == null)
			return false;
		
		String accountKey = PayLib.getInstance().getAccountUid();
		// Without an account id, a load still runs with a null key and a null flag.
		if(accountKey == null) {
			this.loadTask = new AppInitTask(null);
			this.loadTask.executeTask(new Boolean[] { null });
			this.scheduleConfirm();
			return true;
		}
		
		// A true result marks the session as existing; the state goes stale and subclasses get
		// onPostInit.
		if(AppSession.initialize(this.getApplicationContext(), accountKey, this.appKey)) {
			alreadyExists = Boolean.TRUE;
			if(state != null)
				state.markStale();
			this.onPostInit();
		}
		
		// Reuses a fresh state of status 1 or 3 that is younger than the refresh interval.
		if(this.state != null && state.isFresh() && (state.getStatus() == 1 || state.getStatus() == 3) &&
				state.getElapsedMillis() < AppConfig.instance.refreshIntervalMs) {
			// we have initialized state, reuse it
			this.dispatchState();
			return false;
		}
		
		if(this.state != null && state.getStatus() == 2 && !AppSession.checkNetwork()) {
			// FIRST RUN offline
			this.dispatchState();
			return false;
		}
		
		// Status 2 is also reused while young if the network is up but the session is not enabled.
		if(this.state != null && state.getStatus() == 2 && state.getElapsedMillis() < AppConfig.instance.refreshIntervalMs &&
				AppSession.checkNetwork() && !AppSession.isEnabled()) {
			this.dispatchState();
			return false;
		}

		this.loadTask = new AppInitTask(accountKey);
		this.loadTask.executeTask(new Boolean[] { alreadyExists });
		this.scheduleConfirm();
		return true;
	}
	
	/**
	 * Offers retry or exit on the current screen when the load has not been dispatched within
	 * AppConfig.timeoutMillis; dispatchState dismisses it.
	 */
	private void scheduleConfirm() {
		// Without an activity no timeout dialog is shown, and the load simply runs.
		if(this.activity != null) {
			this.pendingTask = new ConfirmDialog();
			this.pendingTask.app = this;
			this.activity.runAfterDelay(this.pendingTask, AppConfig.timeoutMillis);
		}
	}
	
	/**
	 * When the product list cannot be fetched it returns false and leaves the cache untouched.
	 */
	public synchronized boolean syncAndPrepare(InitResult state, EntitlementCache cache, IssueStore store, boolean force, boolean fullSync) {
		ApiResult items = SubscriptionApi.fetchProducts(state.getMainJson().getPaymentsList());
		if(items.success)
			return this.processSyncItems((List) items.value, state, cache, store, force, fullSync);
		
		return false;
	}
	
	/**
	 * Clears every entitlement kind and rebuilds them from the server list. The voucher copy taken
	 * before clearing lets a full sync re-add known vouchers, and force also clears the store's
	 * removed ids. The result is whatever cache.save returns.
	 */
	public synchronized boolean processSyncItems(List<ProductEntry> items, InitResult state, EntitlementCache cache, IssueStore store, boolean force, boolean fullSync) {
		cache.clearTempSubscriptions();
		cache.clearUsedDates();
		cache.clearSubscriptions();
		cache.clearOneTimePurchases();
		cache.clearSources();
		// vouchers known before this sync, reused instead of adding them anew
		ArrayList<Token> temp = new ArrayList<Token>(cache.getVouchers());
		if(fullSync)
			cache.clearVouchers();

		if(force)
			store.clearRemovedIds(true);
		
		for(ProductEntry item: items) {
			Group g = state.getPlacesJson().findGroup(item.groupId);
			if(g == null)
				continue;
			
			Product p = g.findProduct(item.productId);
			Calendar calendar = Calendar.getInstance();
			
			if(p == null) {
				// Unknown but valid or coupon-prefixed codes end at the first purchase date plus
				// its days; for example, a purchase on day 1 for 30 days ends on day 31. An issue
				// id of 0 or more gives a one-time purchase; a negative id gives a subscription.
				if(Product.isValidCode(item.productId) || item.productId.startsWith(AppConfig.instance.couponPrefix)) {
					PurchaseEntry entry = item.purchases.firstElement();
					calendar.setTime(entry.date);
					calendar.add(Calendar.DAY_OF_YEAR, entry.days);
					
					p = new Product(g, item.productId, item.subscriptionPeriod);
					if(item.issueId >= 0) {
						Issue document = g.findDocumentById(item.issueId);
						if(document == null)
							document = this.dataStore.getIssue(item.issueId);
							
						if(document != null)
							cache.updateOneTimePurchase(document, p, AppConfig.instance.restoredAboPrefix + p.getProductId());
					}
					else
						cache.saveSubscription(g, p, entry.date, calendar.getTime(), AppConfig.instance.restoredAboPrefix + p.getProductId());
				}
				else if(item.productId.startsWith("PrintAbo.")) {
					if(!fullSync)
						continue;
					
					if(fullSync) {
						String userAndVendor[] = SubscriptionApi.parsePrintAboKey(item.productId);
						if(userAndVendor != null && cache.findVoucherByCode(item.productId) == null) {
							Token vt = EntitlementCache.findVoucherIn(item.productId, temp);
							if(vt != null && vt.getId() == item.groupId) {
								cache.getVouchers().add(vt);
								continue;
							}

							PurchaseEntry entry = item.purchases.firstElement();
							cache.addVoucher(g, userAndVendor[0], userAndVendor[1], entry.date);
						}
					}
				}
				
				continue;
			}
			
			// The calendar is reset for each purchase, so every end date is that purchase's date
			// plus its days.
			for(PurchaseEntry entry: item.purchases) {
				calendar.setTime(entry.date);
				calendar.add(Calendar.DAY_OF_YEAR, entry.days);
				
				switch(p.getType()) {
					case SINGLE_PURCHASE:
						Issue issue = g.findDocumentById(item.issueId);
						if(issue == null)
							issue = this.dataStore.getIssue(item.issueId);
						if(issue == null) {
							// The date fallback accepts an issue only when its default product id
							// matches the purchased one ignoring case.
							issue = g.findDocumentByDate(entry.date);
							if(issue != null) {
								Product def = issue.findDefaultProduct();
								if(def != null) {
									if(def.getProductId().equalsIgnoreCase(item.productId)) {
										// this is exactly what we need, an issue with proper date and paymentId
									} else
										issue = null;
								}
								else
									issue = null;
							}
						}
						
						if(issue != null)
							cache.updateOneTimePurchase(issue, p, AppConfig.instance.restoredAboPrefix + item.issueId);
						break;
					default:
						// A subscription is saved for every group that offers the product, not
						// only the group named in the item.
						for(Group g1: state.getPlacesJson().getGroups()) {
							if(g1.hasProduct(p.getProductId()))
								cache.saveSubscription(g1, p, entry.date, calendar.getTime(), AppConfig.instance.restoredAboPrefix + p.getProductId());
						}
						
						break;
				}
			}
		}

		// Stale items and, on a full sync, vouchers are checked only after all items have been
		// applied.
		CachedItem.processStale(cache);
		
		if(fullSync)
			cache.validateVouchers(this.state);
		
		return cache.save();
	}
	
	/**
	 * Returns true when there are visible entries and no verification thread is running. In
	 * parallel mode a VectorTaskThread takes the entries; otherwise they are checked on the
	 * calling thread.
	 */
	public final synchronized boolean processPendingTasks(boolean parallel) {
		Vector<Entry> entries = cache.getVisibleEntries();
		boolean needSync = false;
		if(entries.size() != 0 && this.syncThread == null) {
			needSync = true;
			
			if(parallel) {
				this.syncThread = new VectorTaskThread(this, entries);
				this.syncThread.start();
			}
			else
				this.processPending(entries);
		}
		
		return needSync;
	}
	
	public final InitResult getSession() { return this.state; }
	public final EntitlementCache getCache() { return this.cache; }
	public final synchronized IssueStore getStore() { return this.dataStore; }
	public final File getExternalDir() { return this.getApplicationContext().getExternalFilesDir(null); }
	
	public InitResult prepareState(InitResult state) { return state; }
	public void onUnsupported() { 
		throw new IllegalStateException("Implement this method in subclass if AppID is used - no resources in this P4Pengine version yet");
	}

	/**
	 * Checks each entry with the server. A Download sends its day span and the id of the nearest
	 * document, or 0; a Job sends 1 day and its kind; a Token sends 0 days and is marked finished.
	 * Only active results are applied. Any exception ends the loop, but the cache is still saved
	 * and syncThread reset.
	 */
	final synchronized void processPending(Vector<Entry> entries) {
		try {				
			for(int i = 0; i < entries.size(); i++) {
				Entry entry = entries.get(i);
				if(entry instanceof Download) {
					Download d = (Download) entry;
					int days = EntitlementCache.daysBetween(d.getDate(), d.getEndDate());
					
					Group g = this.state.getPlacesJson().findGroup(d.getId());
					
					if(g != null) {
						Issue document = g.findNearestDocument(d.getDate());
						int id1 = 0;
						if(document != null)
							id1 = document.getId();
						
						ApiResult result = SubscriptionApi.checkSubscription(d.getName(), days, d.getId(), id1, d.getDate(),
								d.getDescription(), this.state.getMainJson().getPaymentsBuyV2());
						if(result.success && ((VerifyResult) result.value).active)
							d.applyResult((VerifyResult) result.value);
					}
				}
				else if(entry instanceof Job) {
					Job job = (Job) entry;
					ApiResult result = SubscriptionApi.checkSubscription(job.getName(), 1, job.getId(), job.getKind(), 
							job.getDate(), job.getDescription(), this.state.getMainJson().getPaymentsBuyV2()); 
					if(result.success && ((VerifyResult) result.value).active)
						job.applyResult((VerifyResult) result.value);
				}
				else if(entry instanceof Token) {
					Token tokenEntry = (Token) entry;
					
					ApiResult result = SubscriptionApi.checkSubscription(tokenEntry.getName(), 0, tokenEntry.getId(), tokenEntry.getKind(), 
							tokenEntry.getDate(), tokenEntry.getDescription(), this.state.getMainJson().getPaymentsBuyV2());
					if(result.success && ((VerifyResult) result.value).active)
						tokenEntry.markFinished();
				}
			}
		} catch (Throwable err) { /* IGNORE */ }
		
		this.cache.save();
		this.syncThread = null;
	}
	
	/**
	 * Reports are sent only while the config reports paused and finished downloads exist; a
	 * running report thread blocks another one.
	 */
	public final synchronized boolean sendReports(boolean ignoreSilent) {
		boolean scheduled = false;
		// downloaded reports
		if(AppConfig.instance.isPaused()) {
			List<IssueDownload> notificationList = this.getStore().getFinishedDownloads();
			if(notificationList.size() != 0 && this.reportThread == null) {
				this.reportThread = new ListTaskThread(this, notificationList);
				this.reportThread.start();
				scheduled = true;
			}
			else
				Log.i("PdfDownloadReport", "Download reports not sent - no complete reports");
		}
		
		return scheduled;
	}
	
	/**
	 * Returns null when the request fails or is not ok. When the login belongs to a different app
	 * it is returned without syncing. Every other case does a full sync and opens the paywall; a
	 * reset also asks the server to clear the reset flag after syncing.
	 */
	public final SsoLoginInfo checkUpdate(boolean force) {
		ApiResult info = SubscriptionApi.fetchSsoInfo(this.state.getMainJson().getAppIdUrl(), AppSession.getInstance().getDeviceKey());
		if(info.success && ((SsoLoginInfo) info.value).ok) {
			SsoLoginInfo login = (SsoLoginInfo) info.value;
			// kept for the verify requests (SubscriptionApi.checkSubscription sends key 12 as ssoId)
			if(login.ssoId != null)
				AppSession.getInstance().putString(12, login.ssoId);
			if(login.isReset) {
				AppSession.getInstance().updateAccount(login.appId);
				this.syncAndPrepare(this.state, this.cache, this.dataStore, force, true);
				SubscriptionApi.requestDeactivation(this.state.getMainJson().getSetResetFlagUrl(), login.appId, AppSession.getInstance().getDeviceKey());
				App.getInstance().showPaywall();
			}
			else if(login.isNew) {
				AppSession.getInstance().updateAccount(login.appId);
				this.syncAndPrepare(this.state, this.cache, this.dataStore, force, true);
				App.getInstance().showPaywall();
			}
			else if(login.isDifferentApp) {
				return login;
			}
			else {
				this.syncAndPrepare(this.state, this.cache, this.dataStore, force, true);
				App.getInstance().showPaywall();
			}
			
			return login;
		}
		
		return null;
	}

	@Override
	public void onDecision(boolean shouldProceed) {
		throw new IllegalStateException("Implement this method in subclass if AppID is used - no resources in this P4Pengine version yet");
	}
	
	/**
	 * The entitlement cache acts as the filter, so downloads for issues it rejects are removed.
	 */
	@Override
	public final void onRestored(boolean success) {
		if(success)
			this.refreshAbos(this.cache);
	}
	
	public final P4PActivity getActivity() { return this.activity; }

	final void setState(InitResult state) {
		this.state = state;
	}

	@Override
	public final void onComplete(DownloadScheduler scheduler) {}
	
	/**
	 * Config and text provider are installed before the instance is published. The build version
	 * must start with the configured version, so a build name that only adds a suffix passes, and
	 * any other value throws at startup.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Preloader.init();
		System.currentTimeMillis();
		AppConfig.instance = this.createConfig();
		AppConfig.settings = this.createAboProvider();
		App.instance = this;
		Log2.init();

		String build = AppConfig.getAppVersion(this);
		String version = AppConfig.instance.getVersion();
		if(!build.startsWith(version))
			throw new IllegalArgumentException("app version IS: " + version + " SHOULD BE: " + build);
		
		InappBrowserActivity.checkManifest(this);
	}
	
	/**
	 * The disk cache uses the external cache directory and downloads use the external files
	 * directory. The flag is set last, so a failed setup can be retried.
	 */
	public final void initServices() {
		if(this.initialized)
			return;

		System.currentTimeMillis();
		DiskCache.init(this.getApplicationContext(), this.getExternalCacheDir());
		System.currentTimeMillis();
		DownloadManager.init(this.getApplicationContext(), this.getExternalDir());
		System.currentTimeMillis();
		this.storage = new UpdateableTextStore(this.getApplicationContext());
		System.currentTimeMillis();
		this.initLibs();
		this.initialized = true;
	}
	
	public final UpdateableTextStore getFileHelper() {
		return storage;
	}

	/**
	 * Clears the timeout dialog and, unless the state is skipped, the load task; a skipped state
	 * keeps initialize from starting another load. A null state becomes status -1000 and goes
	 * straight to the listener.
	 */
	public final synchronized void dispatchState() {
		try {
			if(pendingTask != null)
				pendingTask.showOnUiThread();
		} catch (Throwable err) { /* IGNORE */ }
		
		pendingTask = null;
		if(this.state != null && !state.isSkipped())
			this.loadTask = null;
		if(this.state == null)
			this.state = new InitResult(-1000);
		else {
			// Status 3 ends in onUnsupported without notifying the listener.
			if(state.getStatus() == 3) {
				String revision = state.info.appId;
				onUnsupported();
				
				return;
			}
			
			// Statuses 100, -1, -1000 and -1001 show their dialog and return when an activity
			// exists; without one they fall through to the listener.
			if(state.getStatus() == 100 && this.activity != null) {
				com.obnomex.p4p.cache2.AppConfig config = state.getMainJson();
				this.activity.showMessageDialog(null, config.getUpdateText(), config.getAndroidStoreLink());
				return;
			}
			
			if(state.getStatus() == -1 && this.activity != null) {
				this.activity.showErrorDialog();
				return;
			}

			if(state.getStatus() == -1000 && this.activity != null) {
				this.activity.showDownloadErrorDialog();
				return;
			}
			
			if(state.getStatus() == -1001 && this.activity != null) {
				this.activity.showWarningDialog();
				return;
			}
			
			// Status 2 shows the first-run dialog, while status 1 only sets the first-run flag.
			if(state.getStatus() == 2 && this.activity != null)
				this.activity.showFirstRunDialog();
			else if(state.getStatus() == 1)
				P4PActivity.firstRun = true;
		}
		
		if(this.initListener == null) {
			if(this.activity != null)
				this.activity.showMessageOnUi(this.state);
		}
		else
			this.initListener.onResult(this.state);
		
		// show notifications
		if(AppConfig.inappPopupLayout != 0 && this.activity != null && this.activity.isActivityResumed())
			this.activity.runOnUiThread(new NewInappMessagesRunnable(this));
		
		if(AppConfig.helloPopupLayout != 0 && this.activity != null && this.activity.isActivityResumed())
			this.activity.runOnUiThread(new HelloMessagesRunnable(this));
	}
	
	/**
	 * A locale change marks the state stale so the next initialize reloads, and the text provider
	 * is rebuilt for the new configuration; errors are ignored.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		try {
			if(state != null && !newConfig.locale.toString().equals(state.getLocale()))
				state.markStale();
			AppConfig.settings = this.createAboProvider();
		} catch (Throwable err) { /* IGNORE */ }
	}

	public final Class<?> getActivityClass() {
		return this.activityClass;
	}
	
	/**
	 * Below Gingerbread it always returns false. API 9 to 12 use the large size bucket or above;
	 * from API 13 the smallest width must be at least 530dp or undefined, so a 600dp tablet counts
	 * as large and a 360dp phone does not.
	 */
	@SuppressWarnings("deprecation")
	public final boolean isLargeScreen() {
		boolean result = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			if (Build.VERSION.SDK_INT < 13) {
				Configuration config = this.getResources().getConfiguration();
				int screenSize = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	
				result = (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE);
			}
			else {
				int widthDp = this.getResources().getConfiguration().smallestScreenWidthDp;
				result = (widthDp == Configuration.SMALLEST_SCREEN_WIDTH_DP_UNDEFINED || widthDp >= 530);
			}
		}
		
		return result;
	}

	/**
	 * Passes a null purchase to PayLib's callback handler.
	 */
	public final void showPaywall() {
		PayLib.getInstance().handleCallback(this, null);
	}
}
