/*
 * Ties one MessageStorage to the fetch url and a udid and starts FetchTask and ConfirmTask against
 * it. Storage is loaded in the constructor only when load is true. Confirm tasks always run
 * through AsyncTask.execute, while fetch runs either inline or as an AsyncTask.
 */
package com.obnomex.p4p.inapp;

import java.util.List;

final class MessageManager {

	private MessageStorage store;

	private String url;

	private String udid;

	MessageManager(String path, byte[] key, String normalurl, String udid, boolean load, int maxmessages) {
		store = new MessageStorage(path, key, maxmessages);
		if (load)
			store.load();
		this.url = normalurl;
		this.udid = udid;
	}

	/**
	 * Provides all stored messages.
	 * 
	 * @return List of messages if any, or an empty list
	 */
	final List<InappMessage> getMessages() {
		return store.getAll();
	}

	final void confirmAll(MessageListener listener, String appName, String udid) {
		// getPendingSync builds a new list, so tasks changing storage do not disturb this loop;
		// each pending message gets its own task and request.
		for (InappMessage msg : store.getPendingSync()) {
			new ConfirmTask(store, listener, msg, this.udid).execute(new String[] { appName, udid });
		}
	}

	final void confirm(MessageListener listener, String appName, String udid, InappMessage msg) {
		new ConfirmTask(store, listener, msg, this.udid).execute(new String[] { appName, udid });
	}

	final void fetch(MessageListener listener, String appName, String udid, boolean sync) {
		FetchTask fetchTask = new FetchTask(store, listener, url);
		// true fetches on the caller's thread and delivers at once; false hands the work to
		// AsyncTask.
		if (sync) {
			fetchTask.runSync(appName, udid);
		} else
			fetchTask.execute(new String[] { appName, udid });
	}

	/**
	 * @return A list of unread(not yet confirmed) messages
	 */
	final List<InappMessage> getUnread() {
		return store.getUnread();
	}

}
