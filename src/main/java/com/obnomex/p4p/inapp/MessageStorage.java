/*
 * Keeps messages in memory sorted by descending id and persists them through SecureStorage under
 * key 1 as a count followed by each message's fields. Auto-save is turned on in the constructor.
 * add caps the list at maxSize by evicting the lowest ids and deleting their downloaded
 * directories. load replaces the in-memory list with what SecureStorage holds, and save rewrites
 * the key from the list.
 */
package com.obnomex.p4p.inapp;

import com.obnomex.util.FileUtils;
import com.obnomex.util.SecureStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * On device storage for pending inapp messages.
 * 
 * 
 */
final class MessageStorage extends SecureStorage {

	static final Comparator<InappMessage> ID_ORDER = new IdComparator();

	private List<InappMessage> messages = new ArrayList<InappMessage>();
	private final int maxSize;

	MessageStorage(String path, byte[] key, int maxstorage) {
		super(path, key);

		setAutoSave(true);
		maxSize = maxstorage;
	}

	final void add(InappMessage item) {
		// Drop the oldest messages until the new one fits
		while (messages.size() + 1 > maxSize) {
			InappMessage i = null;
			for (InappMessage existing : messages) {
				if (null == i || i.getMessageId() > existing.getMessageId()) {
					i = existing;
				}
			}
			if (null != i) {
				messages.remove(i);
				FileUtils.delete(i.getDirectory(),
						true);
			}
		}
		messages.add(item);
		// Sorting after each add keeps the descending-id order that load also produces.
		Collections.sort(messages, ID_ORDER);
	}

	final boolean contains(InappMessage item) {
		return messages.contains(item);
	}

	final List<InappMessage> getUnread() {
		List<InappMessage> unread = new ArrayList<InappMessage>();
		for (InappMessage msg : messages) {
			if (!msg.isConfirmed()) {
				unread.add(msg);
			}
		}
		return unread;
	}

	final List<InappMessage> getPendingSync() {
		List<InappMessage> unsync = new ArrayList<InappMessage>();
		for (InappMessage msg : messages) {
			if (msg.isConfirmed() && !msg.isSynced()) {
				unsync.add(msg);
			}
		}
		return unsync;
	}

	/**
	 * @return the items
	 */
	final List<InappMessage> getAll() {
		// The live list, not a copy; reset swaps in a new list, after which earlier references no
		// longer track storage.
		return messages;
	}

	@Override
	public final void reset() {
		messages = new ArrayList<InappMessage>();
		save();
	}

	@Override
	public final synchronized boolean load() {
		boolean success = false;
		// Clearing first means a failed load leaves the list empty.
		messages.clear();
		if (super.load()) {
			try {
				// Key 1 matches save's putBytes(1, ...); if no bytes are stored, the list stays
				// empty and load still reports success.
				byte[] b = getBytes(1);
				int lenth = 0;
				if (b != null) {

					DataInputStream ds = new DataInputStream(
							new ByteArrayInputStream(b));
					lenth = ds.readInt();
					// A truncated stream throws inside the loop; the catch returns false but keeps
					// the messages read so far.
					for (int i = 0; i < lenth; i++) {
						InappMessage item = new InappMessage(ds);
						messages.add(item);
					}

				}
				Collections.sort(messages, ID_ORDER);
				success = true;
			} catch (Throwable ignore) {
			}
		}
		return success;
	}

	@Override
	public final synchronized boolean save() {
		boolean success = false;

		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			DataOutputStream w = new DataOutputStream(bo);
			w.writeInt(messages.size());
			for (InappMessage item : messages) {
				item.write(w);
			}
			putBytes(1, bo.toByteArray());
			// Exceptions from writing or from super.save make this return false.
			success = super.save();
		} catch (Throwable ignore) {
		}
		return success;
	}

}
