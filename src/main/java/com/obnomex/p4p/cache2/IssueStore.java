/*
 * Keeps issues in memory with id sets for fast lookup, and persists them, download records, owned
 * ids and removed ids as numbered byte blobs through SecureStorage. ensureLoaded must run before
 * the methods that read or change issues, because that list stays null until then. Adding or
 * removing an issue clears a cache that filterIssues fills with issues grouped by id. Every public
 * method except the constructor is synchronized on the instance, so the list, the sets and the
 * cache change together.
 */
package com.obnomex.p4p.cache2;

import com.obnomex.util.SecureStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * A container for issues (with cache).
 *
 */
public final class IssueStore extends SecureStorage {
	/**
	 * Null until ensureLoaded; addIssue inserts new entries so that newer release dates come
	 * first.
	 */
	private Vector<Issue> issues = null;
	/**
	 * Mirrors the ids held in issues, so containsId and the id checks in addIssue and getIssue
	 * skip the list scan for unknown ids.
	 */
	private HashSet<Integer> availableIds = new HashSet<Integer>();
	private HashSet<Integer> ownedIds = new HashSet<Integer>();
	/**
	 * Ids given to removeIssues; addIssue takes an id out again when that issue is re-added, and
	 * clearRemovedIds empties the set.
	 */
	private HashSet<Integer> removedIds = new HashSet<Integer>();
	/**
	 * Download records; save writes only the unfinished ones, and load restores whatever blob 4
	 * holds.
	 */
	private ArrayList<IssueDownload> downloads = new ArrayList<IssueDownload>();

	public IssueStore(String name, byte[] issueData) {
		super(name, issueData);
	}

	/**
	 * Sorts the caller's list in place by Issue.ID_ORDER, then walks it pairwise: two neighbours
	 * with equal id become one MergedIssue, and any other issue stands alone. Example: ids 3,3,5
	 * give (3,3),(5); ids 3,3,3 give (3,3),(3), because after a pair the next issue starts a new
	 * pair.
	 */
	private static List<MergedIssue> groupIssues(List<Issue> source) {
		Collections.sort(source, Issue.ID_ORDER);
		Vector<MergedIssue> result = new Vector<MergedIssue>();
		Iterator<Issue> iterator = source.iterator();

		if (iterator.hasNext()) {
			Issue first = iterator.next();
			while (iterator.hasNext()) {
				Issue second = iterator.next();
				if (first.getId() == second.getId()) {
					result.add(new MergedIssue(first, second));
					if (iterator.hasNext()) {
						first = iterator.next();
					} else {
						// Null marks that the last issue was used up in a pair, so the tail step
						// below adds nothing more.
						first = null;
					}
				} else {
					result.add(new MergedIssue(first));
					first = second;
				}
			}
			if (first != null) {
				result.add(new MergedIssue(first));
			}
		}
		return result;
	}

	/**
	 * Drops only the pending downloads for the issue; records whose isDownloaded holds are kept,
	 * so getFinishedDownloads still reports them.
	 */
	private synchronized void removeDownloadsFor(Issue issue) {
		Iterator<IssueDownload> iterator = this.downloads.iterator();
		while (iterator.hasNext()) {
			IssueDownload download = iterator.next();
			if (download.matchesIssue(issue) && !download.isDownloaded()) {
				iterator.remove();
			}
		}
	}

	/**
	 * A match needs the document id equal to the issue id, the pdf place id equal to the group id,
	 * and isNeverDownloaded true; otherwise getOrCreateDownload creates a new record.
	 */
	private synchronized IssueDownload findDownload(Issue issue) {
		Iterator<IssueDownload> iterator = downloads.iterator();
		while (iterator.hasNext()) {
			IssueDownload download = iterator.next();
			if (download.getDocumentId() == issue.getId() && download.getPdfPlaceId() == issue.getGroupId() && download.isNeverDownloaded()) {
				return download;
			}
		}
		return null;
	}

	/**
	 * Returns the issue's index. For a known id it scans the list, replaces the entry only when
	 * allowOverride is set, and returns the index without touching the id sets. For a new id it
	 * inserts before the first entry whose date is not later: with dates 10,8,5, a date of 7 lands
	 * at index 2, and an equal date goes ahead of the matching entry.
	 */
	public final synchronized int addIssue(Issue issue, boolean allowOverride) {
		// Cleared even when a known issue is kept unchanged.
		this.clearFilterCache();
		int pos = 0; // - starting point
		if (this.availableIds.contains(issue.getId())) {
			for (; pos < this.issues.size(); ++pos) {
				if (this.issues.get(pos).getId() == issue.getId()) {
					if (allowOverride) {
						this.issues.setElementAt(issue, pos);
					}
					return pos;
				}
			}
		}

		while (pos < this.issues.size() && issue.getReleaseDate().before(this.issues.get(pos).getReleaseDate())) {
			++pos;
		}
		this.issues.insertElementAt(issue, pos);
		this.availableIds.add(issue.getId());
		this.removedIds.remove(issue.getId());
		return pos;
	}

	/**
	 * Keyed by -1 for ascending and -2 for descending results. Entries hold only for the
	 * extraIssues list and filter recorded below, which are compared by reference.
	 */
	private Hashtable<Integer, List<MergedIssue>> filterCache = new Hashtable<Integer, List<MergedIssue>>();
	/**
	 * The arguments the cached result was built from; another list or filter builds anew.
	 */
	private List<Issue> filterCacheIssues = null;
	private IssueFilter filterCacheFilter = null;

	/**
	 * A new record is added to downloads but not saved here; it reaches storage on the next save.
	 */
	public final synchronized IssueDownload getOrCreateDownload(Issue issue, String[] articles) {
		IssueDownload result = findDownload(issue);
		if (result == null) {
			result = new IssueDownload(issue, articles);
			this.downloads.add(result);
		}
		return result;
	}

	/**
	 * A cache hit needs the same direction key and the identical list and filter objects. Changes
	 * made inside the same extraIssues list are not seen until clearFilterCache runs. The cached
	 * list object itself is returned, so later hits return the same instance.
	 */
	public final synchronized List<MergedIssue> filterIssues(List<Issue> extraIssues, boolean ascending, IssueFilter filter) {
		List<MergedIssue> result;
		int key = ascending ? -1 : -2;
		if (filterCache.containsKey(key) && filterCacheIssues == extraIssues && filterCacheFilter == filter) {
			result = filterCache.get(key);
		} else {
			// Switching to another list or filter discards both directions. The same arguments
			// with the other direction keep the existing entry and add a second one.
			if (filterCacheIssues != extraIssues || filterCacheFilter != filter) {
				filterCache.clear();
			}
			Vector<Issue> collector = new Vector<Issue>();
			// A null filter takes every stored and extra issue. extraIssues must not be null on
			// either path.
			if (filter != null) {
				for (Issue stored : this.issues) {
					if (filter.accepts(stored)) {
						collector.add(stored);
					}
				}
				for (Issue extra : extraIssues) {
					if (filter.accepts(extra)) {
						collector.add(extra);
					}
				}
			} else {
				collector.addAll(this.issues);
				collector.addAll(extraIssues);
			}

			// groupIssues returns ids in ascending order, and the descending result is that list
			// reversed after merging.
			result = groupIssues(collector);
			if (!ascending) {
				Collections.reverse(result);
			}
			filterCache.put(key, result);
			filterCacheIssues = extraIssues;
			filterCacheFilter = filter;
		}
		return result;
	}

	/**
	 * Saves only when there were ids to clear, so repeated calls on an empty set do not write.
	 */
	public final synchronized void clearRemovedIds(boolean upload) {
		boolean changed = !this.removedIds.isEmpty();
		this.removedIds.clear();
		if (changed) {
			this.save();
		}
	}

	public final synchronized boolean containsId(int id) {
		return this.availableIds.contains(id);
	}

	public final synchronized boolean containsIssue(Issue issue) {
		return this.availableIds.contains(issue.getId());
	}

	/**
	 * An empty collection returns false without saving. Otherwise every given id is recorded as
	 * removed, even ids that were not stored. Each id is then dropped from the set and the list
	 * and its pending downloads are removed, with one save at the end whose result is returned.
	 */
	public final synchronized boolean removeIssues(Collection<Issue> issues) {
		if (!issues.isEmpty()) {
			// cache flushen
			this.clearFilterCache();

			// alle löschen ids merken
			for (Issue issue : issues)
				this.removedIds.add(issue.getId());

			for (Issue removed : issues) {
				int id = removed.getId();
				this.availableIds.remove(id);
				// remove from search list
				Iterator<Issue> iterator = this.issues.iterator();
				while (iterator.hasNext()) {
					Issue check = iterator.next();
					if (check.getId() == id) {
						iterator.remove();
						// Only the first list entry with this id is removed.
						break;
					}
				}

				this.removeDownloadsFor(removed);
			}
			return this.save();
		}
		return false;
	}

	/**
	 * Returns null for unknown ids without scanning.
	 */
	public final synchronized Issue getIssue(int id) {
		Issue result = null;
		if (this.availableIds.contains(id)) {
			for (int i = 0; i < this.issues.size(); ++i) {
				if (this.issues.get(i).getId() == id) {
					result = this.issues.get(i);
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Unlike removeIssues, this does not record the id in removedIds. It saves only when the issue
	 * was found in the list and returns false otherwise.
	 */
	public final synchronized boolean removeIssue(Issue issue) {
		if (!containsIssue(issue)) {
			return false;
		}

		// remove downloads
		this.removeDownloadsFor(issue);

		// flush cache
		this.clearFilterCache();

		// remove manually from search list
		this.availableIds.remove(issue.getId());
		for (int i = 0; i < this.issues.size(); ++i) {
			if (this.issues.get(i).getId() == issue.getId()) {
				this.issues.removeElementAt(i);
				save();
				return true;
			}
		}
		return false;
	}

	/**
	 * Loads metadata from cache if not loaded already.
	 */
	public final synchronized void ensureLoaded() {
		// The vector is created before load because load clears and fills it.
		if (this.issues == null) {
			this.issues = new Vector<Issue>();
			load();
		}
	}

	public final synchronized void clearFilterCache() {
		filterCache.clear();
	}

	public final synchronized List<IssueDownload> getFinishedDownloads() {
		ArrayList<IssueDownload> result = new ArrayList<IssueDownload>();
		for (IssueDownload dl : this.downloads) {
			if (dl.isDownloaded())
				result.add(dl);
		}
		return result;
	}

	@Override
	public final synchronized boolean load() {
		boolean success = true;

		if (super.load()) {
			this.clearFilterCache();
			this.issues.clear();
			this.availableIds.clear();
			this.ownedIds.clear();
			this.downloads.clear();

			try {
				byte[] stored = getBytes(4);
				DataInputStream diStream = new DataInputStream(new ByteArrayInputStream(stored));
				int count = diStream.readInt();
				int i = 0;
				while (i < count) {
					IssueDownload download = new IssueDownload(diStream);
					this.downloads.add(download);
					++i;
				}
			} catch (Throwable t) {
				// ignored
			}

			try {
				byte[] stored = getBytes(2);
				DataInputStream diStream = new DataInputStream(new ByteArrayInputStream(stored));
				int count = diStream.readInt();
				int i = 0;
				while (i < count) {
					int value = diStream.readInt();
					this.ownedIds.add(value);
					++i;
				}
			} catch (Throwable t) {
				// ignored
			}

			try {
				byte[] stored = getBytes(3);
				DataInputStream diStream = new DataInputStream(new ByteArrayInputStream(stored));
				int count = diStream.readInt();
				int i = 0;
				while (i < count) {
					int value = diStream.readInt();
					this.removedIds.add(value);
					++i;
				}
			} catch (Throwable t) {
				// ignored
			}

			// A missing blob 1 leaves issues empty and still reports success. A failure partway
			// through returns false but keeps the issues read so far.
			byte[] stored = getBytes(1);
			if (stored != null) {
				DataInputStream diStream = new DataInputStream(new ByteArrayInputStream(stored));
				try {
					int count = diStream.readInt();
					int i = 0;
					while (i < count) {
						Issue issue = Issue.readIssue(diStream);
						this.issues.add(issue);
						this.availableIds.add(issue.getId());
						++i;
					}
				} catch (Throwable t) {
					success = false;
				}
			}
		} else {
			success = false;
		}

		return success;
	}

	/**
	 * Writes the blobs 4 (downloads), 2 (owned ids), 3 (removed ids) and
	 * 1 (issue count as int, then each {@code Issue.writeSummary()}).
	 */
	@Override
	public final synchronized boolean save() {
		try { // downloads
			ByteArrayOutputStream baStream = new ByteArrayOutputStream();
			DataOutputStream diStream = new DataOutputStream(baStream);
			// The count covers only the unfinished downloads that are written.
			int count = 0;
			for (IssueDownload download : this.downloads) {
				if (!download.isFinished())
					++count;
			}
			diStream.writeInt(count);
			for (IssueDownload download : this.downloads) {
				if (!download.isFinished())
					download.write(diStream);
			}
			this.putBytes(4, baStream.toByteArray());
		} catch (Throwable t) {
			// ignored
		}

		try { // owned ids
			ByteArrayOutputStream baStream = new ByteArrayOutputStream();
			DataOutputStream diStream = new DataOutputStream(baStream);
			diStream.writeInt(this.ownedIds.size());
			for (Integer id : this.ownedIds) {
				diStream.writeInt(id);
			}
			this.putBytes(2, baStream.toByteArray());
		} catch (Throwable t) {
			// ignored
		}

		try { // removed ids
			ByteArrayOutputStream baStream = new ByteArrayOutputStream();
			DataOutputStream diStream = new DataOutputStream(baStream);
			diStream.writeInt(this.removedIds.size());
			for (Integer id : this.removedIds) {
				diStream.writeInt(id);
			}
			this.putBytes(3, baStream.toByteArray());
		} catch (Throwable t) {
			// ignored
		}

		try { // data
			ByteArrayOutputStream baStream = new ByteArrayOutputStream();
			DataOutputStream diStream = new DataOutputStream(baStream);
			int count = this.issues.size();
			diStream.writeInt(count);
			for (int i = 0; i < issues.size(); ++i) {
				this.issues.get(i).writeSummary(diStream);
			}
			this.putBytes(1, baStream.toByteArray());
		} catch (Throwable t) {
			return false;
		}

		return super.save();
	}
}
