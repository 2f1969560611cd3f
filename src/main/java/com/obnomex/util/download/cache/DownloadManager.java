package com.obnomex.util.download.cache;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Keeps the download entries, one folder each below the root folder, and runs their downloads:
 * queued ones at most MAX_RUNNING at a time, the rest waiting in order.
 */
public final class DownloadManager {

	public static boolean debug = false;
	public static final Executor executor = Executors.newCachedThreadPool();
	private static final int MAX_RUNNING = 2;

	private static DownloadManager instance;

	private final Context context;
	private final File root;
	private final LinkedHashMap<String, CacheEntry> entries = new LinkedHashMap<String, CacheEntry>();
	private final HashSet<String> requested = new HashSet<String>();
	private final List<CacheEntry> running = new ArrayList<CacheEntry>();
	private final LinkedList<CacheEntry> waiting = new LinkedList<CacheEntry>();

	private DownloadManager(Context context, File root) {
		this.context = context;
		this.root = root;
		root.mkdirs();
		File[] dirs = root.listFiles();
		if (dirs != null) {
			for (File dir : dirs) {
				if (new File(dir, "_zdlinfo_").isFile()) {
					try {
						entries.put(dir.getName(), new CacheEntry(this, dir));
					} catch (Exception e) {
						deleteRecursive(dir);
					}
				}
			}
		}
	}

	/**
	 * Replaces the manager and reads the entries found below root.
	 */
	public static synchronized void init(Context context, File root) {
		instance = new DownloadManager(context.getApplicationContext() != null ? context.getApplicationContext() : context, root);
	}

	public static DownloadManager getInstance() {
		return instance;
	}

	public final synchronized Iterable<CacheEntry> getEntries() {
		return new ArrayList<CacheEntry>(entries.values());
	}

	/**
	 * The same entry object for the same name on every call, so listeners can compare entries.
	 * An entry found on disk keeps its stored url, version and size until commit() applies the
	 * new ones.
	 */
	public final synchronized CacheEntry createEntry(String name, String url, String version, long totalSize) {
		CacheEntry entry = requested.contains(name) ? entries.get(name) : null;
		if (entry == null) {
			File dir = new File(root, name);
			try {
				entry = new File(dir, "_zdlinfo_").isFile() ? new CacheEntry(this, dir, url, version, totalSize)
						: new CacheEntry(this, root, name, url, version, totalSize);
			} catch (Exception e) {
				deleteRecursive(dir);
				entry = new CacheEntry(this, root, name, url, version, totalSize);
			}
			entries.put(name, entry);
			requested.add(name);
		}
		return entry;
	}

	/**
	 * As createEntry, with mirror urls tried in turn.
	 */
	public final synchronized CacheEntry createMirroredEntry(String name, String[] urls, String version, long totalSize) {
		CacheEntry entry = requested.contains(name) ? entries.get(name) : null;
		if (entry == null) {
			File dir = new File(root, name);
			try {
				entry = new File(dir, "_zdlinfo_").isFile() ? new CacheEntry(this, dir, urls, version, totalSize)
						: new CacheEntry(this, root, name, urls, version, totalSize);
			} catch (Exception e) {
				deleteRecursive(dir);
				entry = new CacheEntry(this, root, name, urls, version, totalSize);
			}
			entries.put(name, entry);
			requested.add(name);
		}
		return entry;
	}

	/**
	 * 0 when the entry may start now; otherwise its place in the waiting line (1 = next).
	 */
	final synchronized int enqueue(CacheEntry entry) {
		if (running.contains(entry)) {
			return 0;
		}
		if (!waiting.contains(entry)) {
			if (running.size() < MAX_RUNNING) {
				running.add(entry);
				return 0;
			}
			waiting.add(entry);
		}
		return waiting.indexOf(entry) + 1;
	}

	/**
	 * A direct download runs at once, outside the queue's limit.
	 */
	final synchronized void runDirect(CacheEntry entry) {
		waiting.remove(entry);
		if (!running.contains(entry)) {
			running.add(entry);
		}
	}

	/**
	 * Frees the task's place and starts the next waiting entry on the UI thread.
	 */
	final void onTaskFinished(DownloadScheduler task) {
		final CacheEntry next;
		synchronized (this) {
			if (task != null) {
				running.remove(task.getEntry());
				waiting.remove(task.getEntry());
			}
			next = running.size() < MAX_RUNNING ? waiting.poll() : null;
		}
		if (next != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					next.getTask(true).start();
				}
			});
		}
	}

	public final boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Whether the root folder can be written.
	 */
	public static boolean isStorageAvailable() {
		DownloadManager m = instance;
		return m != null && (m.root.isDirectory() || m.root.mkdirs()) && m.root.canWrite();
	}

	/**
	 * Deletes the file, or the folder with everything in it. True when it is gone.
	 */
	public static boolean deleteRecursive(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursive(child);
			}
		}
		return file.delete() || !file.exists();
	}
}
