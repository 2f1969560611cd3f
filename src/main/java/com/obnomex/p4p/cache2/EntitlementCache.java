/*
 * Holds a user's entitlements to issues (one-time purchases, subscriptions, vouchers, temporary
 * subscriptions and consumed issue ids) in encrypted SecureStorage, and answers through accepts
 * whether an issue may be opened and through getLabels which entitlements cover it. Purchases,
 * subscriptions and vouchers are persisted as count-prefixed binary lists in slots 1, 2 and 3, and
 * consumed ids in slot 4. Temporary subscriptions, purchasesBySku, used dates and extra filters
 * live only in memory. ensureLoaded must run before anything that reads oneTimePurchases, because
 * that map is null until then. Auto-save is off: some add methods call save themselves and others
 * only change memory.
 */
package com.obnomex.p4p.cache2;

import com.obnomex.p4p.ApiResult;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.AppSession;
import com.obnomex.p4p.InitResult;
import com.obnomex.p4p.SimpleResult;
import com.obnomex.p4p.SubscriptionApi;
import com.obnomex.util.SecureStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class EntitlementCache extends SecureStorage
		implements IssueFilter {
	/**
	 * Shared comparator instances meant to be passed as sortOrder to getEntriesFor.
	 */
	public static final Comparator<Job> BY_PRIORITY;
	public static final Comparator<Job> BY_TITLE;
	/**
	 * The largest value a Date can hold, Long.MAX_VALUE milliseconds after the epoch, usable as an
	 * end date that never passes.
	 */
	public static final Date FOREVER;

	static {
		FOREVER = new Date(0x7fffffffffffffffL);
		BY_PRIORITY = new DateAscComparator();
		BY_TITLE = new DateDescComparator();
	}

	/**
	 * Persisted in slot 2; load and the add methods append to it, and duplicates are allowed.
	 */
	protected Vector<Download> subscriptions;
	/**
	 * Persisted in slot 3.
	 */
	protected Vector<Token> vouchers;
	/**
	 * In memory only; read by isGranted and getActiveEntries and never saved.
	 */
	protected Vector<Download> tempSubscriptions;
	/**
	 * Release dates that grant access in isGranted; in memory only.
	 */
	protected HashSet<Date> usedDates;
	/**
	 * Keyed by root issue id (the parent id when the issue has one) and persisted in slot 1.
	 */
	protected HashMap<Integer, Job> oneTimePurchases;
	/**
	 * Keyed by root issue id; checked by isGranted, listed by getActiveEntries, emptied by
	 * clearTempSubscriptions and never persisted.
	 */
	protected HashMap<Integer, Job> purchasesBySku;
	/**
	 * Root issue ids persisted in slot 4; accepts grants access to these as its last check.
	 */
	protected HashSet<Integer> consumedIds;
	/**
	 * Extra filters asked by isGranted and getLabels.
	 */
	protected ArrayList<IssueFilter> sources;
	/**
	 * Names of the stored purchases, subscriptions and vouchers, queried through hasUsedKey.
	 */
	protected HashSet<String> usedKeys;

	public EntitlementCache(String storagePath, byte[] encryptionKey) {
		super(storagePath, encryptionKey);
		subscriptions = new Vector<Download>();
		vouchers = new Vector<Token>();
		tempSubscriptions = new Vector<Download>();
		usedDates = new HashSet<Date>();
		// created lazily by ensureLoaded()
		oneTimePurchases = null;
		purchasesBySku = new HashMap<Integer, Job>();
		consumedIds = new HashSet<Integer>();
		sources = new ArrayList<IssueFilter>();
		usedKeys = new HashSet<String>();
		// With auto-save off, nothing is written until save is called explicitly.
		setAutoSave(false);
	}

	// number of days between the two dates, rounded to whole days
	public static int daysBetween(final Date start, final Date end) {
		// 8.64E7 is the number of milliseconds in a day. Rounding rather than truncating absorbs
		// daylight-saving shifts, so a 23-hour span counts as 1 day (0.96 rounds up). The result
		// is negative when end precedes start.
		final double timeDiff = (double) (end.getTime() - start.getTime());
		final long daysDiff = Math.round(timeDiff / 8.64E7);
		return (int) daysDiff;
	}

	/**
	 * The end date is the reference day's midnight plus the product's period, and the start is the
	 * earlier of the issue's release date and the reference, also at midnight. Example: a
	 * reference at 15:30 on day D, a release three days earlier and type ABO_30 give start D-3 and
	 * end D plus one month, which is 33 days when that month has 30. A type matching no case
	 * leaves the end at the reference day's midnight.
	 */
	public static DateRange computePeriod(final Product product, Date dataReference,
			final Issue issue) {
		final Calendar endDateCal = Calendar.getInstance();
		endDateCal.setTime(dataReference);
		truncateToDay(endDateCal);
		switch (product.getType()) {
			case PROBE_ABO:
				endDateCal.add(Calendar.DAY_OF_YEAR,
						issue.getPublication()
								.getProperties()
								.getProbeAboDays());
				break;
			case ABO_30:
				endDateCal.add(Calendar.MONTH, 1);
				break;
			case ABO_60:
				endDateCal.add(Calendar.MONTH, 2);
				break;
			case ABO_90:
				endDateCal.add(Calendar.MONTH, 3);
				break;
			case ABO_180:
				endDateCal.add(Calendar.MONTH, 6);
				break;
			case ABO_365:
				endDateCal.add(Calendar.YEAR, 1);
				break;
			case ABO_XDAYS:
				endDateCal.add(Calendar.DAY_OF_YEAR, product.getSubscriptionPeriod());
				break;
			case SINGLE_PURCHASE:
				endDateCal.add(Calendar.DAY_OF_YEAR, 1);
				break;
		}
		final Calendar startDateCal = Calendar.getInstance();
		if (dataReference.after(issue.getReleaseDate())) {
			startDateCal.setTime(issue.getReleaseDate());
		}
		else {
			startDateCal.setTime(dataReference);
		}
		truncateToDay(startDateCal);
		int durationInDays;
		// Single purchases always report one day, even when the start lies several days before the
		// end.
		if (product.getType() == SubscriptionType.SINGLE_PURCHASE) {
			durationInDays = 1;
		}
		else {
			durationInDays = daysBetween(startDateCal.getTime(), endDateCal.getTime());
		}
		return new DateRange(startDateCal.getTime(), endDateCal.getTime(), durationInDays);
	}

	/**
	 * Calendar fields 11 to 14 are HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND, so the calendar is
	 * left at midnight in its own time zone.
	 */
	private static void truncateToDay(final Calendar calendar) {
		calendar.set(11, 0);
		calendar.set(12, 0);
		calendar.set(13, 0);
		calendar.set(14, 0);
	}

	/**
	 * Linear search that returns the first token whose name equals the code, or null when none
	 * matches or the list is empty.
	 */
	public static Token findVoucherIn(final String voucherCode, final List<Token> voucherList) {
		for (final Token token : voucherList) {
			if (token.getName()
					.equals(voucherCode)) {
				return token;
			}
		}
		return null;
	}

	private void removeVoucher(final Token voucher) {
		vouchers.remove(voucher);
	}

	/**
	 * Returns the first voucher, in insertion order, that has the group's effective id and is
	 * fresh at the query date.
	 */
	private Token findVoucherFor(final Group publicationGroup, final Date queryDate) {
		final int publicationId = publicationGroup.getEffectiveId();
		for (final Token token : vouchers) {
			if (token.getId() != publicationId) {
				continue;
			}
			if (token.isFreshAt(queryDate)) {
				return token;
			}
		}
		return null;
	}

	public final Token findVoucherByCode(final String code) {
		return findVoucherIn(code, vouchers);
	}

	/**
	 * Requires ensureLoaded, since oneTimePurchases is null before it runs. The method filters a
	 * copy, so removing entries here never touches the cache.
	 */
	public final List<Job> getEntriesFor(final Group publicationGroup, final boolean includeAll, final Comparator<Job> sortOrder) {
		Vector<Job> result;
		(result = new Vector<Job>()).addAll(oneTimePurchases.values());
		final IssueStore issueStore = App.getInstance()
				.getStore();

		// keep only purchases whose issue is known to the group or to the store
		final Iterator<Job> iterator2 = result.iterator();
		while (iterator2.hasNext()) {
			final Job oneTimePurchase = iterator2.next();
			if (publicationGroup.findDocumentById(oneTimePurchase.kind) == null && !issueStore.containsId(oneTimePurchase.kind)) {
				iterator2.remove();
			}
		}

		// Without a comparator the order is whatever the HashMap yields, which has no defined
		// sequence.
		if (sortOrder != null) {
			Collections.sort(result, sortOrder);
		}
		return result;
	}

	/**
	 * The token is tied to the group's newest document and marked finished, so getVisibleEntries
	 * skips it; nothing is saved here.
	 */
	public final void addVoucher(final Group group, final String codeA, final String codeB, final Date expirationDate) {
		final Token newToken = new Token(group.getEffectiveId(), group.getNewestDocument()
				.getId(), codeA, codeB, expirationDate);
		vouchers.add(newToken);
		usedKeys.add(newToken.name);
		newToken.markFinished();
	}

	/**
	 * Only expired vouchers are re-checked. Each one is either renewed with the current date or
	 * removed, and the cache is saved when any were expired.
	 */
	public final void validateVouchers(final InitResult initResult) {
		final Vector<Token> invalidVouchers = new Vector<Token>();
		for (final Token token : vouchers) {
			if (token.isExpired()) {
				invalidVouchers.add(token);
			}
		}
		Group currentGroup = null;
		for (int i = 0; i < invalidVouchers.size(); ++i) {
			final Token token2 = invalidVouchers.get(i);
			// The group looked up is reused while consecutive expired vouchers share its id, which
			// avoids repeated lookups.
			if (currentGroup == null || currentGroup.getId() != token2.getId()) {
				currentGroup = initResult.getPlacesJson()
						.findGroup(token2.getId());
			}
			// A voucher whose group can no longer be found is dropped without contacting any
			// server.
			if (currentGroup == null) {
				removeVoucher(token2);
			}
			else {
				final String[] languages = currentGroup.getProperties()
						.getPrintAboIds();
				boolean valid = false;
				final String[] serverUrls = AppSession.getInstance()
						.getServerUrls(currentGroup);
				// re-check the voucher against each server until one confirms it
				for (int j = 0; !valid && j < serverUrls.length; ++j) {
					final String serverUrl = serverUrls[j];
					try {
						// Each print-subscription id is tried on this server. An unsuccessful
						// request abandons this server, an ok answer confirms the voucher, and a
						// successful but not-ok answer moves on to the next id. An exception also
						// moves on to the next server.
						for (int k = 0; k < languages.length; ++k) {
							final ApiResult<SimpleResult> checkResult = SubscriptionApi.sendFormRequest(
									token2.primaryPart, token2.secondaryPart,
									languages[k], serverUrl
							);
							if (!checkResult.success) {
								break;
							}
							if (checkResult.value.ok) {
								valid = true;
								break;
							}
						}
					}
					catch (Throwable ex) {
					}
				}
				// A confirmed voucher gets the current date stamped on it; a voucher that no
				// server confirmed is removed.
				if (valid) {
					token2.setDate(AppSession.getInstance()
							.currentDate());
				}
				else {
					removeVoucher(token2);
				}
			}
		}
		if (invalidVouchers.size() > 0) {
			save();
		}
	}

	/**
	 * Records the root issue id, so consuming a child issue marks its parent; the cache is saved
	 * at once.
	 */
	public final synchronized boolean markConsumed(final Issue issue) {
		if (issue.getParentId() < 0) {
			consumedIds.add(issue.getId());
		}
		else {
			consumedIds.add(issue.getParentId());
		}
		return save();
	}

	/**
	 * Requires ensureLoaded. Purchases are keyed by root issue id, so a second purchase for the
	 * same issue replaces the first. The cache is saved and the save result returned.
	 */
	public final boolean addOneTimePurchase(final Issue issue, final Product issueProduct, final String productVariant) {
		int issueId;
		if (issue.getParentId() < 0) {
			issueId = issue.getId();
		}
		else {
			issueId = issue.getParentId();
		}
		final Job purchaseEntry = new Job(issue.getPublication()
				.getEffectiveId(), issueId, issue.getReleaseDate(), issueProduct.getProductId(), productVariant);
		oneTimePurchases.put(issueId, purchaseEntry);
		usedKeys.add(purchaseEntry.name);
		return save();
	}

	/**
	 * Appends without checking for an existing subscription for the group, then saves.
	 */
	public final boolean addSubscription(final Group group, final Product subscriptionProduct, final Date startDate, final Date endDate, final String productVariant) {
		final Download subscription = new Download(group.getEffectiveId(), subscriptionProduct.getProductId(),
				subscriptionProduct.getSubscriptionPeriod(), startDate, endDate, productVariant
		);
		subscriptions.add(subscription);
		usedKeys.add(subscription.name);
		return save();
	}

	public final boolean hasVoucher(final Group publicationGroup, final Date dataReference) {
		final int publicationId = publicationGroup.getEffectiveId();
		final Iterator<Token> iterator = vouchers.iterator();
		boolean hasValidVoucher;
		// The flag is reset at the top of each pass, so it ends true only when the loop breaks on
		// a fresh voucher for this group.
		while (true) {
			hasValidVoucher = false;
			if (!iterator.hasNext()) {
				break;
			}
			final Token token = iterator.next();
			if (token.getId() != publicationId) {
				continue;
			}
			if (token.isFreshAt(dataReference)) {
				hasValidVoucher = true;
				break;
			}
		}
		return hasValidVoucher;
	}

	/**
	 * Held only in memory, under product id "tmpAbo" with period -1; durationDays is passed in the
	 * variant position. Always returns true.
	 */
	public final boolean addTempSubscription(final Group publicationGroup, final Date beginDate, final Date sinceDate, final String durationDays) {
		final int publicationId = publicationGroup.getEffectiveId();
		final Download subscription = new Download(publicationId, "tmpAbo", -1, beginDate, sinceDate, durationDays);
		tempSubscriptions.add(subscription);
		return true;
	}

	/**
	 * Duplicates are detected with equals; the result tells whether the filter was added.
	 */
	public final boolean addSource(final IssueFilter issueFilter) {
		if (!sources.contains(issueFilter)) {
			sources.add(issueFilter);
			return true;
		}
		return false;
	}

	/**
	 * Removes each issue's own id, not its parent's. The cache is saved only when at least one id
	 * was present; otherwise the method returns false without saving.
	 */
	public final synchronized boolean removeConsumed(final Collection<Issue> issues) {
		boolean consumedRemoved = false;
		for (final Issue issue : issues) {
			final int issueId = issue.getId();
			if (consumedIds.remove(issueId)) {
				consumedRemoved = true;
			}
		}
		if (consumedRemoved) {
			return save();
		}
		return false;
	}

	/**
	 * Returns true only when the date was not yet recorded; the set is not persisted.
	 */
	public final boolean markDateUsed(final Date date) {
		return usedDates.add(date);
	}

	/**
	 * Access is checked in this order: a one-time purchase of the root issue, a voucher fresh
	 * today, a subscription active on the release date, isGranted, then the consumed root id.
	 * Vouchers are checked at the current date while subscriptions use the release date, so an
	 * expired subscription still covers issues released while it ran.
	 */
	@Override
	public final boolean accepts(final Issue issue) {
		if (oneTimePurchases.containsKey((issue.getParentId() < 0) ? issue.getId() : issue.getParentId())) {
			return true;
		}
		if (hasVoucher(issue.getPublication(), AppSession.getInstance()
				.currentDate())) {
			return true;
		}
		final Group publication = issue.getPublication();
		final Date date = issue.getReleaseDate();
		final int effectiveId = publication.getEffectiveId();
		boolean found = false;
		final Iterator<Download> iterator = subscriptions.iterator();
		while (iterator.hasNext()) {
			final Download d = iterator.next();
			// a subscription may also cover every edition listed by its priced product
			if (AppConfig.verbose && App.getInstance().getSession() != null
					&& App.getInstance().getSession().getPrices() != null
					&& App.getInstance().getSession().getPrices().containsProduct(d.getName())) {
				final PdfProduct product = App.getInstance().getSession().getPrices()
						.findProduct(d.getName());
				if (product != null && product.hasEdition(effectiveId) && d.isActiveOn(date)) {
					found = true;
					break;
				}
			}
			// The plain match: the same effective group id and active on the release date.
			if (d.getId() == effectiveId && d.isActiveOn(date)) {
				found = true;
				break;
			}
		}

		if (found) {
			return true;
		}

		if (isGranted(issue)) {
			return true;
		}
		if (issue.getParentId() < 0) {
			return consumedIds.contains(issue.getId());
		}
		return consumedIds.contains(issue.getParentId());
	}

	/**
	 * Works like addOneTimePurchase, except that the entry is marked finished, nothing is saved,
	 * and an issue without a publication is ignored.
	 */
	public final void updateOneTimePurchase(final Issue issue, final Product issueProduct, final String productVariant) {
		final String skuId = issueProduct.getProductId();
		int issueId;
		if (issue.getParentId() < 0) {
			issueId = issue.getId();
		}
		else {
			issueId = issue.getParentId();
		}
		final Group publication = issue.getPublication();
		if (publication != null) {
			final Job job = new Job(publication.getEffectiveId(), issueId, issue.getReleaseDate(), skuId, productVariant);
			oneTimePurchases.put(issueId, job);
			usedKeys.add(job.name);
			job.markFinished();
		}
	}

	/**
	 * Adds a finished subscription in memory only; unlike addSubscription, it does not call save.
	 */
	public final void saveSubscription(final Group publication, final Product subscriptionProduct, final Date startDate, final Date endDate, final String productVariant) {
		final String productId = subscriptionProduct.getProductId();
		final int periodDays = subscriptionProduct.getSubscriptionPeriod();
		final int groupId = publication.getEffectiveId();
		final Download newDownload = new Download(groupId, productId, periodDays, startDate, endDate, productVariant);
		subscriptions.add(newDownload);
		usedKeys.add(newDownload.name);
		newDownload.markFinished();
	}

	/**
	 * Returns the first subscription, in insertion order, for the group that is active on the
	 * date; temporary subscriptions are not searched.
	 */
	public final Download findSubscription(final Group publication, final Date checkDate) {
		final int groupId = publication.getEffectiveId();
		final Iterator<Download> iterator = subscriptions.iterator();
		while (iterator.hasNext()) {
			final Download sub = iterator.next();
			if (sub.getId() != groupId) {
				continue;
			}
			if (sub.isActiveOn(checkDate)) {
				return sub;
			}
		}
		return null;
	}

	public final boolean removeSource(final IssueFilter filter) {
		return sources.remove(filter);
	}

	public final boolean hasUsedKey(final String key) {
		return usedKeys.contains(key);
	}

	/**
	 * Returns the subscriptions, temporary subscriptions and vouchers that are current at the
	 * date, then every one-time purchase and every purchasesBySku entry whatever the date.
	 * Requires ensureLoaded.
	 */
	public final Vector<Entry> getActiveEntries(final Date checkDate) {
		final Vector<Entry> activeEntries = new Vector<Entry>();
		for (final Download d : subscriptions) {
			if (d.isActiveOn(checkDate)) {
				activeEntries.add(d);
			}
		}
		for (final Download d : tempSubscriptions) {
			if (d.isActiveOn(checkDate)) {
				activeEntries.add(d);
			}
		}
		for (final Token t : vouchers) {
			if (t.isFreshAt(checkDate)) {
				activeEntries.add(t);
			}
		}
		final Iterator<Integer> iterator4 = oneTimePurchases.keySet()
				.iterator();
		while (iterator4.hasNext()) {
			activeEntries.add(oneTimePurchases.get(iterator4.next()));
		}
		final Iterator<Integer> iterator5 = purchasesBySku.keySet()
				.iterator();
		while (iterator5.hasNext()) {
			activeEntries.add(purchasesBySku.get(iterator5.next()));
		}
		return activeEntries;
	}

	/**
	 * Returns only unfinished entries, and temporary subscriptions are never included. Entries
	 * created by addVoucher, updateOneTimePurchase and saveSubscription are marked finished and so
	 * are excluded.
	 */
	public final Vector<Entry> getVisibleEntries() {
		final Vector<Entry> visibleEntries = new Vector<Entry>();
		for (final Job p : oneTimePurchases.values()) {
			if (!p.isFinished()) {
				visibleEntries.add(p);
			}
		}
		for (final Download d : subscriptions) {
			if (!d.isFinished()) {
				visibleEntries.add(d);
			}
		}
		for (final Token t : vouchers) {
			if (!t.isFinished()) {
				visibleEntries.add(t);
			}
		}
		return visibleEntries;
	}

	/**
	 * Grants access when the release date was marked used or a purchasesBySku entry exists for the
	 * root id. Otherwise it grants when a temporary subscription for the group is active on the
	 * release date, or when any source accepts the issue.
	 */
	public final boolean isGranted(final Issue targetIssue) {
		if (usedDates.contains(targetIssue.getReleaseDate())) {
			return true;
		}
		if (!purchasesBySku.containsKey(targetIssue.getRootId())) {
			final Group publication = targetIssue.getPublication();
			final Date releaseDate = targetIssue.getReleaseDate();
			final int groupId = publication.getEffectiveId();
			final Iterator<Download> subscriptionIterator = tempSubscriptions.iterator();
			while (subscriptionIterator.hasNext()) {
				final Download download = subscriptionIterator.next();
				if (download.getId() == groupId && download.isActiveOn(releaseDate)) {
					return true;
				}
			}
			final Iterator<IssueFilter> iterator2 = sources.iterator();
			while (iterator2.hasNext()) {
				final IssueFilter filter = iterator2.next();
				if (filter.accepts(targetIssue)) {
					return true;
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * The purchase map is created before load because load clears it, and the null check makes
	 * this run only once.
	 */
	public final synchronized void ensureLoaded() {
		if (oneTimePurchases == null) {
			oneTimePurchases = new HashMap<Integer, Job>();
			load();
		}
	}

	/**
	 * Requires ensureLoaded. Labels are added in this order: the root purchase, the subscription
	 * active at release, the voucher fresh today, then the labels of every source that accepts the
	 * issue.
	 */
	@Override
	public final String[] getLabels(final Issue issue) {
		final List<String> labels = new ArrayList<String>();
		final Job purchase = oneTimePurchases.get((issue.getParentId() < 0) ? issue.getId() : issue.getParentId());
		if (purchase != null) {
			labels.add(purchase.getName());
		}
		final Download subscription = findSubscription(issue.getPublication(), issue.getReleaseDate());
		if (subscription != null) {
			labels.add(subscription.getName());
		}
		final Token voucher = findVoucherFor(issue.getPublication(), AppSession.getInstance()
				.currentDate());
		if (voucher != null) {
			labels.add(voucher.getName());
		}
		for (final IssueFilter source : sources) {
			if (source.accepts(issue)) {
				final String[] sourceLabels = source.getLabels(issue);
				for (int i = 0; i < sourceLabels.length; ++i) {
					final String label = sourceLabels[i];
					labels.add(label);
				}
			}
		}
		final String[] labelArray = new String[labels.size()];
		labels.toArray(labelArray);
		return labelArray;
	}

	/**
	 * Empties all used keys, not only subscription names, so hasUsedKey then reports false for
	 * voucher and purchase names too.
	 */
	public final void clearSubscriptions() {
		usedKeys.clear();
		subscriptions.clear();
	}

	public final void clearVouchers() {
		vouchers.clear();
	}

	/**
	 * Returns the live vector, so changes made by the caller alter the cache.
	 */
	public final List<Token> getVouchers() {
		return vouchers;
	}

	/**
	 * Also empties purchasesBySku, the other in-memory grant list.
	 */
	public final void clearTempSubscriptions() {
		tempSubscriptions.clear();
		purchasesBySku.clear();
	}

	public final void clearSources() {
		sources.clear();
	}

	public final void clearUsedDates() {
		usedDates.clear();
	}

	/**
	 * Also empties all used keys, as clearSubscriptions does.
	 */
	public final void clearOneTimePurchases() {
		usedKeys.clear();
		oneTimePurchases.clear();
	}

	/**
	 * Leaves out purchasesBySku; requires ensureLoaded.
	 */
	public final Vector<Entry> getAllEntries() {
		final Vector<Entry> allEntries = new Vector<Entry>();
		allEntries.addAll(subscriptions);
		allEntries.addAll(tempSubscriptions);
		allEntries.addAll(vouchers);
		allEntries.addAll(oneTimePurchases.values());
		return allEntries;
	}

	/**
	 * The purchase map must exist, which ensureLoaded guarantees. Only that map is cleared first;
	 * consumed ids, subscriptions and vouchers are added to whatever is already in memory.
	 */
	@Override
	public final synchronized boolean load() {
		oneTimePurchases.clear();
		final boolean superLoaded;
		if (superLoaded = super.load()) {
			try {
				// Slot 4 holds a 4-byte count followed by that many 4-byte ids. A read failure is
				// ignored, and ids read before it are kept.
				final byte[] data = getBytes(0x4);
				if (data != null) {
					final DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
					final int count = input.readInt();
					for (int i = 0; i < count; ++i) {
						final int id = input.readInt();
						consumedIds.add(id);
					}
				}
			}
			catch (Throwable t) {
			}
			// Slots 1, 2 and 3 share one count-then-records layout. A failure in any of them
			// returns false and keeps what was read earlier, while a missing slot is simply
			// skipped.
			try {
				final byte[] data = getBytes(0x1);
				if (data != null) {
					final DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
					final int count = input.readInt();
					for (int i = 0; i < count; ++i) {
						final Job oneTimePurchase = new Job(input);
						// Keyed again by the stored issue id, so a repeated id keeps the later
						// record.
						oneTimePurchases.put(oneTimePurchase.kind, oneTimePurchase);
						usedKeys.add(oneTimePurchase.name);
					}
				}
				final byte[] data2 = getBytes(0x2);
				if (data2 != null) {
					final DataInputStream input = new DataInputStream(new ByteArrayInputStream(data2));
					final int count = input.readInt();
					for (int i = 0; i < count; ++i) {
						final Download subscription = new Download(input);
						subscriptions.add(subscription);
						usedKeys.add(subscription.name);
					}
				}
				final byte[] data3 = getBytes(0x3);
				if (data3 != null) {
					final DataInputStream input = new DataInputStream(new ByteArrayInputStream(data3));
					final int count = input.readInt();
					for (int i = 0; i < count; ++i) {
						final Token voucher = new Token(input);
						vouchers.add(voucher);
						usedKeys.add(voucher.name);
					}
				}
				return superLoaded;
			}
			catch (Throwable t2) {
				return false;
			}
		}
		return superLoaded;
	}

	/**
	 * Example: consumed ids 7 and 9 become 12 bytes, a count of 2 followed by 7 and 9, each a
	 * big-endian int.
	 */
	@Override
	public final synchronized boolean save() {
		// Slot 4 is written in its own try, so a failure here does not stop the other slots from
		// being saved.
		try {
			final ByteArrayOutputStream output = new ByteArrayOutputStream();
			final DataOutputStream dos = new DataOutputStream(output);
			dos.writeInt((int) consumedIds.size());
			for (final Integer id : consumedIds) {
				dos.writeInt((int) id);
			}
			putBytes(0x4, output.toByteArray());
		}
		catch (Throwable t) {
		}
		// Requires ensureLoaded. A failure while writing slots 1 to 3 returns false before
		// super.save runs.
		try {
			final ByteArrayOutputStream output2 = new ByteArrayOutputStream();
			final DataOutputStream dos2 = new DataOutputStream(output2);
			dos2.writeInt((int) oneTimePurchases.size());
			for (final Job oneTimePurchase : oneTimePurchases.values()) {
				oneTimePurchase.write(dos2);
			}
			putBytes(0x1, output2.toByteArray());
			final ByteArrayOutputStream output3 = new ByteArrayOutputStream();
			final DataOutputStream dos3 = new DataOutputStream(output3);
			dos3.writeInt((int) subscriptions.size());
			for (final Download s : subscriptions) {
				s.write(dos3);
			}
			putBytes(0x2, output3.toByteArray());
			final ByteArrayOutputStream output4 = new ByteArrayOutputStream();
			final DataOutputStream dos4 = new DataOutputStream(output4);
			dos4.writeInt((int) vouchers.size());
			for (final Token t : vouchers) {
				t.write(dos4);
			}
			putBytes(0x3, output4.toByteArray());
			return super.save();
		}
		catch (Throwable t2) {
			return false;
		}
	}
}
