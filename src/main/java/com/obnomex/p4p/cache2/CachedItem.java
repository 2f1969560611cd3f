/*
 * Keeps items whose status is checked remotely in a shared slot-indexed registry and stores two
 * timestamps per item in the entitlement cache. Subclasses supply checkStatus. refresh calls it
 * and, depending on the result, registers the item, drops it together with its stored bytes, or
 * stamps the first failure time. processStale hands every item still inside its grace window back
 * to the cache as a source.
 */
package com.obnomex.p4p.cache2;

import android.util.SparseArray;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppSession;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class CachedItem implements IssueFilter {
	/**
	 * Keyed by slot, so one instance per slot; every read and write synchronizes on this map.
	 */
	public static final SparseArray<CachedItem> entries=new SparseArray<>();

	/**
	 * Copies the values under the lock so callers can iterate without holding it.
	 */
	public static List<CachedItem> listAll() {
		ArrayList<CachedItem> rs=new ArrayList<>();
		synchronized(entries) {
			for(int a=0;a<entries.size();a++) {
				rs.add(entries.get(entries.keyAt(a)));
			}

		}
		return rs;
	}

	/**
	 * Returns true only if at least one due item was added to the cache.
	 */
	public static boolean processStale(EntitlementCache cache) {
		boolean ret=false;
		List<CachedItem> ci=findDue();
		if(!ci.isEmpty()) {
			for(CachedItem it:ci) {
				cache.addSource(it);
			}
			ret=true;
		}

		return ret;
	}

	// An item stays due for a day after a successful check; once that day is over
	// it stays due for a week, counted from the first time it was found expired.
	private static List<CachedItem> findDue() {
		List<CachedItem> rs=new ArrayList<>();
		synchronized(entries) {
			for(int a=0;a<entries.size();a++) {
				CachedItem item=entries.get(entries.keyAt(a));
				boolean due=false;
				// Items never checked successfully are never due. Once the day has passed with
				// confirmedAt unset, the expiry is stamped and saved here so the week counts from
				// now; e.g. checked 30 hours ago with no stamp gives due, and later passes measure
				// from that stamp.
				if(item.checkedAt!=null) {
					long ms=AppSession.getInstance().currentDate().getTime()-item.checkedAt.getTime();
					if(ms>0 && ms<86400000) {
						due=true;
					} else if(item.confirmedAt!=null) {
						ms=AppSession.getInstance().currentDate().getTime()-item.confirmedAt.getTime();
						if(ms>0 && ms<86400000*7) {
							due=true;
						}
					} else {
						item.confirmedAt=AppSession.getInstance().currentDate();
						item.save();
						due=true;
					}
				}
				if(due) {
					rs.add(item);
				}
			}
		}
		return rs;
	}

	private int slot;
	private Date checkedAt;
	private Date confirmedAt;
	protected String pending;

	/**
	 * Offsets the slot so its timestamps get their own cache key, e.g. slot 5 is stored under
	 * 10005.
	 */
	private int storageKey() {
		return slot+10000;
	}

	/**
	 * Writes 16 bytes, checkedAt then confirmedAt as epoch millis with 0 for null, then saves the
	 * cache; any exception yields false.
	 */
	private synchronized boolean save() {
		boolean ok=false;
		try {
			EntitlementCache cache=App.getInstance().getCache();
			int sKey=storageKey();
			ByteArrayOutputStream bts=new ByteArrayOutputStream();
			DataOutputStream ds=new DataOutputStream(bts);
			ds.writeLong(checkedAt==null ? 0 : checkedAt.getTime());
			ds.writeLong(confirmedAt==null ? 0 : confirmedAt.getTime());
			cache.putBytes(sKey,bts.toByteArray());
			ok=cache.save();
		} catch(Throwable t) {
		}
		return ok;
	}

	protected abstract ValidityState checkStatus();

	/**
	 * VALID replaces any other instance in the slot and swaps cache sources before saving; INVALID
	 * also erases the stored timestamps.
	 */
	public final ValidityState refresh() {
		pending=null;
		ValidityState rs=checkStatus();
		switch(rs) {
			case VALID:
				checkedAt=AppSession.getInstance().currentDate();
				confirmedAt=null;
				synchronized(entries) {
					CachedItem old=entries.get(slot);
					if(old==null) {
						entries.put(slot,this);
					} else if(old!=this) {
						entries.remove(slot);
						entries.put(slot,this);
						App.getInstance().getCache().removeSource(old);
					}
					App.getInstance().getCache().addSource(this);
				}
				save();
				break;
			case INVALID:
				synchronized(entries) {
					CachedItem old=entries.get(slot);
					entries.remove(slot);
					if(old!=null) {
						App.getInstance().getCache().removeSource(old);
					}
					App.getInstance().getCache().remove(storageKey());
					App.getInstance().getCache().save();
				}
				break;
			case FAILED_TO_CHECK:
				// Only the first failure after a success is stamped, so repeated failures don't
				// move the week's start.
				if(checkedAt!=null && confirmedAt==null) {
					confirmedAt=AppSession.getInstance().currentDate();
					save();
				}
				break;

		}
		return rs;
	}

	public final boolean isValid() {
		// Returns false only when checked, not yet stamped, and 0 to 86400000 ms have elapsed.
		if(checkedAt!=null && confirmedAt==null) {
			long ms=AppSession.getInstance().currentDate().getTime()-checkedAt.getTime();
			return ms<0 || ms>86400000;
		}
		return true;
	}
}
