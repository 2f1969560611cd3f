/*
 * Process-wide entry point to in-app messages. init builds a MessageManager over a file in the
 * app's external dir, named by the md5 of the device key plus ".iamsg", and creates the
 * ".inappmsgs" page cache dir. It then resends pending confirmations. Until init succeeds, fetch
 * and confirm do nothing, and getUnread and getPendingMessages return empty lists.
 */
package com.obnomex.p4p.inapp;

import android.text.TextUtils;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.AppConstants;
import com.obnomex.p4p.AppSession;
import com.obnomex.util.HttpUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpClient;

public final class InappManager {

	private MessageManager manager;
	private static InappManager instance;
	/**
	 * Static, set only by a successful init and never cleared.
	 */
	private static boolean initialized = false;
	private File cacheDir;

	private InappManager() {
	}

	/**
	 * This method confirms the pending messages
	 */
	private void confirmPending(MessageListener listener) {
		if (initialized) {
			final String apikey = AppSession.getInstance().getDeviceKey();
			final String appname = AppConfig.instance.getName();

			manager.confirmAll(null, appname, apikey);
		}
	}

	public static boolean init(String normalurl,
			String parentUid, int maxStorage) {
		// Empty or null arguments return false before any state is touched.
		if (TextUtils.isEmpty(normalurl) || TextUtils.isEmpty(parentUid)) {
			return false;
		}

		final String apikey = AppSession.getInstance().getDeviceKey();

		final File file = new File(App.getInstance().getExternalDir(),
				AppSession.md5(apikey + ".iamsg"));
		// file.exists() is the load flag: an earlier storage file is read back, otherwise storage
		// starts empty. parentUid becomes the manager's udid.
		final MessageManager manager = new MessageManager(file.getAbsolutePath(),
				AppConfig.instance.deriveKeyPrimary(AppSession.getInstance()
						.getDeviceKey()), normalurl, parentUid, file.exists(),
				maxStorage);

		// Each successful init replaces the singleton with a new object.
		instance = new InappManager();
		instance.manager = manager;
		instance.cacheDir = new File(App.getInstance().getExternalDir(),
				".inappmsgs");
		if (!instance.cacheDir.isDirectory())
			instance.cacheDir.mkdirs();
		initialized = true;
		// Resends messages that were confirmed while the server could not be reached.
		instance.confirmPending(null);
		return true;
	}

	/**
	 * Before init this returns an instance with no manager and a null cacheDir, which
	 * InappMessage.getDirectory and getHtmlUrl read.
	 */
	public static InappManager getInstance() {
		if (instance == null) {
			instance = new InappManager();
		}
		return instance;
	}
	
	/**
	 * Used by FetchTask and ConfirmTask for one request each; each caller shuts the connection
	 * manager down afterwards.
	 */
	static HttpClient createHttpClient() {
		return HttpUtil.createAuthClient(AppConstants.Http.authUser, AppConstants.Http.authPassword);
	}

	/**
	 * 
	 * This methods fetches the messages from server and puts into storage
	 */
	public final void fetch() {

		if (initialized && initialized) {
			final String apikey = AppSession.getInstance().getDeviceKey();
			final String appname = AppConfig.instance.getName();
			// The true flag makes the fetch synchronous, so the caller waits through the request
			// and any HTML downloads.
			manager.fetch(null, appname, apikey, true);
		}
	}

	/**
	 * Confirms the given message
	 */
	public final void confirm(MessageListener listener, InappMessage msg) {

		if (initialized) {
			final String apikey = AppSession.getInstance().getDeviceKey();
			final String appname = AppConfig.instance.getName();
			manager.confirm(listener, appname, apikey, msg);
		}
	}

	public final List<InappMessage> getUnread() {
		if (!initialized) {
			return new ArrayList<InappMessage>(1);
		}
		return manager.getUnread();
	}

	public final List<InappMessage> getPendingMessages() {
		if (!initialized) {
			return new ArrayList<InappMessage>(1);
		}
		// Starts confirm tasks for pending messages, then returns storage's live list rather than
		// a copy.
		confirmPending(null);
		return manager.getMessages();
	}

	public final File getCacheDir() {
		return cacheDir;
	}

}
