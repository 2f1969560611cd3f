/*
 * Groups cached bitmap entries that share one width, height and start date, and hands file storage
 * to the CacheManager given at construction. addItem and appendItem ask the manager to write the
 * bitmap and keep the returned entry only when it is non-null. removeById deletes the matching
 * files and list entries. Every change to the list is followed by the static CacheManager.reset().
 * Both constructors create one empty list per char from CacheManager.getExtensionChars(), and
 * findEntry reads those lists.
 */
package com.obnomex.p4p.cache;

import android.graphics.Bitmap;

import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class MessageCache {

	/**
	 * Passed with every bitmap to manager.put and manager.putVersioned.
	 */
	int width, height;
	Date startDate;
	LinkedList<CacheEntry> items = new LinkedList<CacheEntry>();
	/**
	 * Keyed by the extension chars known when the cache was built; findEntry gets a null list for
	 * any other char.
	 */
	Hashtable<Character, LinkedList<CacheEntry>> itemsByChar = new Hashtable<Character, LinkedList<CacheEntry>>();
	CacheManager manager;
	/**
	 * Ids of messages with a non-extended entry; appendItem adds nothing here, so hasId reflects
	 * only addItem and non-extended addItemFirst calls.
	 */
	HashSet<Integer> ids = new HashSet<Integer>();
	
	/**
	 * An in-memory group with no manager and no files behind it; addItem and appendItem fail on it.
	 */
	public MessageCache() {
		for(char c:CacheManager.getExtensionChars())
			itemsByChar.put(c, new LinkedList<CacheEntry>());
	}

	public MessageCache(CacheManager manager,int width,int height,Date startDate) {
		this.manager=manager;
		this.width=width;
		this.height=height;
		this.startDate=startDate;
		
		for(char c:CacheManager.getExtensionChars())
			itemsByChar.put(c, new LinkedList<CacheEntry>());
	}

	public CacheEntry addItem(Bitmap bmp, int messageId) {
		CacheEntry e=manager.put(bmp, width, height, startDate.getTime(), messageId);
		if(e!=null) {
			ids.add(messageId);
			items.add(e);
			CacheManager.reset();
		}
		return e;
	}
	
	public List<CacheEntry> getItems() {
		return items;
	}
	
	/**
	 * Putting the entry at the front makes findEntry over items return it before any later entry
	 * for the same page.
	 */
	public void addItemFirst(CacheEntry e) {
		if(!e.isExtended())
			ids.add(e.getPage());
		items.add(0, e);
		CacheManager.reset();
	}
	
	public boolean hasId(int id) {
		return ids.contains(id);
	}

	/**
	 * Returns the first entry of the given kind for the page, or null. A null kind means plain
	 * ('.') entries.
	 */
	public final CacheEntry findEntry(Character kind, int page) {
		// Example: kind '.' or null searches items; a kind not among the extension chars gets a
		// null list, so the method returns null.
		List<CacheEntry> list = kind == null || kind.charValue() == '.' ? items : itemsByChar.get(kind);
		if (list != null) {
			for (CacheEntry e : list) {
				if (e.getPage() == page)
					return e;
			}
		}
		return null;
	}
	
	public final CacheEntry appendItem(Bitmap bmp, int messageId) {
		CacheEntry e=manager.putVersioned(bmp, width, height, startDate.getTime(), messageId);
		if(e!=null) {
			items.add(e);
			CacheManager.reset();
		}
		return e;
	}

	public void removeById(int messageId) {
		ids.remove(messageId);
		// Removal goes through the iterator so the list can shrink while it is being walked.
		for(Iterator<CacheEntry> it=items.iterator();it.hasNext();) {
			CacheEntry e=it.next();
			// Only non-extended entries for the id are deleted, although the id is dropped from
			// ids before the loop in every case.
			if(e.getPage()==messageId&&!e.isExtended()) {
				manager.deleteFile(e);
				it.remove();
			}
		}
		CacheManager.reset();
	}
	
}
