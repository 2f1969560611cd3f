/*
 * Keeps one cached download as a directory holding a pack file and a "_zdlinfo_" metadata file
 * with the pack file name, URL, version, size and total size. Reopening constructors read that
 * metadata, mark the entry done when the pack file is gone, and compare the stored values with the
 * requested ones. When they differ and the entry is idle, commit wipes the directory and setup or
 * setupMirrors re-targets the entry. The entry builds and holds a DownloadTask, which calls
 * selectUrl, save, setStatus and detach while it runs, so both share the status value.
 */
package com.obnomex.util.download.cache;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class CacheEntry {

	private String url;
	private String[] mirrorUrls;
	private long bytesDone;
	private File packFile;
	private File infoFile;

	// 0 = idle, 1 = downloading, 2 = waiting in queue, 3 = done
	private int status;
	DownloadTask task;
	private String version;
	private long size;
	private long totalSize;

	/**
	 * Set when a reopening constructor finds stored values that differ from the requested ones;
	 * commit copies the pending values over and clears it.
	 */
	private boolean dirty = false;
	private long pendingTotalSize;
	private String pendingVersion;
	private String pendingUrl;
	private DownloadManager manager;

	File dir;
	private String[] candidateUrls;

	/**
	 * Fields are read in exactly the order save writes them, so the two methods must change
	 * together.
	 */
	CacheEntry(DownloadManager manager, File dir) throws IOException {
		this.manager = manager;
		this.dir = dir;
		this.infoFile = new File(this.dir, "_zdlinfo_");
		DataInputStream reader = new DataInputStream(new FileInputStream(this.infoFile));
		try {
			this.packFile = new File(this.dir, reader.readUTF());
			url = reader.readUTF();
			version = reader.readUTF();
			size = reader.readLong();
			totalSize = reader.readLong();
		} finally {
			reader.close();
		}
		// The pack file is deleted once it has been unpacked
		if (packFile.exists()) {
			status = 0;
		} else {
			status = 3;
		}
	}
	
	/**
	 * Only an idle entry, whose pack file still exists, is reset here; a done entry keeps its
	 * files and stays dirty, so a later commit applies the pending values.
	 */
	CacheEntry(DownloadManager manager, File dir, String url, String version, long totalSize) throws IOException {
		this(manager, dir);
		this.dirty = !this.url.equals(url) || !this.version.equals(version) || this.totalSize != totalSize;
		this.pendingTotalSize = totalSize;
		this.pendingUrl = url;
		this.pendingVersion = version;
		switch (this.status) {
		case 0:
			if (this.dirty) {
				// commit deletes the old directory first; setup then points the fields at the same
				// path again with status 0.
				this.commit();
				setup(dir.getParentFile(), dir.getName(), url, version, totalSize);
			}
			break;

		default:
			break;
		}
	}

	CacheEntry(DownloadManager manager, File dir, String name, String url, String version, long totalSize) {
		this.manager = manager;
		setup(dir, name, url, version, totalSize);
	}

	CacheEntry(DownloadManager manager, File dir, String name, String[] urls, String version, long totalSize) {
		this.manager = manager;
		setupMirrors(dir, name, urls, version, totalSize);
	}

	/**
	 * The stored URL only has to match one of urls, so an earlier download from any listed mirror
	 * does not count as a change.
	 */
	CacheEntry(DownloadManager manager, File dir, String[] urls, String version, long totalSize) throws IOException {
		this(manager, dir);
		this.dirty = !this.version.equals(version) || this.totalSize != totalSize;
		boolean urlFound = false;
		for (int i = 0; i < urls.length; i++) {
			if (this.url.equals(urls[i])) {
				urlFound = true;
				break;
			}
		}
		this.dirty = this.dirty || !urlFound;
		this.pendingTotalSize = totalSize;
		this.pendingVersion = version;
		// A null pending URL makes commit clear url; selectUrl picks a mirror before each download
		// attempt.
		this.pendingUrl = null;
		this.candidateUrls = urls;
		this.mirrorUrls = urls;
		switch (this.status) {
		case 0:
			if (this.dirty) {
				this.commit();
				setupMirrors(dir.getParentFile(), dir.getName(), urls, version, totalSize);
			}
			break;

		default:
			break;
		}
	}
	
	private void setup(File parent, String name, String url, String version, long totalSize) {
		status = 0;
		dir = new File(parent, name);
		packFile = new File(dir, "_pack_");
		infoFile = new File(dir, "_zdlinfo_");
		this.url = url;
		mirrorUrls = null;
		this.version = version;
		this.totalSize = totalSize;
	}

	private void setupMirrors(File parent, String name, String[] urls, String version, long totalSize) {
		status = 0;
		dir = new File(parent, name);
		packFile = new File(dir, "_pack_");
		infoFile = new File(dir, "_zdlinfo_");
		url = null;
		mirrorUrls = urls;
		this.version = version;
		this.totalSize = totalSize;
	}

	/**
	 * Scale is 0 to 900 of the task's 1000. Example: status 1, bytesDone 250, totalSize 1000 gives
	 * 900*250/1000 = 225; idle gives 0 and done gives 900.
	 */
	public final int getPercent(int totalPercent) {
		return status == 0 ? 0 : (status == 3 ? 900 : (int) (900 * bytesDone / totalSize));
	}

	/**
	 * The queue flag only matters when a new task is built; an existing task is returned as it is
	 * unless a stop was requested.
	 */
	public final DownloadScheduler getTask(boolean queue) {
		if (task == null) {
			task = new DownloadTask(manager, this, queue);
		}
		// If the task was stopped, delete the entry's directory and start over with a fresh task.
		if (task.isStopRequested() && dir != null && DownloadManager.deleteRecursive(dir)) {
			status = 0;
			task = null;
			task = new DownloadTask(manager, this, queue);
		}
		return task;
	}

	/**
	 * Downloads and unpacks in the calling thread, which must not be the UI thread. True when the
	 * entry is done.
	 */
	public final boolean runTask() {
		if (status == 3) {
			return true;
		}
		// Status is set to 1 before runDirect so the manager sees the entry as downloading; any
		// result other than 3 leaves the status as downloadFile left it.
		DownloadTask direct = new DownloadTask(manager, this, false);
		task = direct;
		status = 1;
		manager.runDirect(this);
		if (direct.downloadFile() == 3) {
			status = 3;
			task = null;
			manager.onTaskFinished(direct);
		}
		return status == 3;
	}

	/**
	 * Used by the task when a download fails: the task is unregistered with the manager before the
	 * reference is dropped.
	 */
	final void detach() {
		manager.onTaskFinished(task);
		task = null;
		status = 0;
	}
	
	final void save() throws IOException {
		if (!dir.exists()) {
			dir.mkdir();
		}
		// An empty pack file is created for an idle entry so that the reloading constructor later
		// reads status 0 rather than 3.
		if (status == 0) {
			if (!packFile.exists()) {
				packFile.createNewFile();
			}
		}
		if (!infoFile.exists()) {
			infoFile.createNewFile();
		}
		DataOutputStream stream = new DataOutputStream(new FileOutputStream(infoFile));
		try {
			stream.writeUTF(packFile.getName());
			stream.writeUTF(url);
			stream.writeUTF(version);
			stream.writeLong(size);
			stream.writeLong(totalSize);
		} finally {
			stream.close();
		}
	}

	public final void selectUrl(int i) {
		// An index past the end, or an entry without mirrors, keeps the current url.
		if (mirrorUrls != null && i < mirrorUrls.length) {
			url = mirrorUrls[i];
		}
	}

	final void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Stops and unregisters any task, deletes the directory and sets the entry idle, then applies
	 * the pending values.
	 * Returns true when there is no directory, otherwise the result of the delete.
	 */
	public final boolean commit() {
		if (dir == null) {
			return true;
		}
		if (task != null) {
			task.stop();
			manager.onTaskFinished(task);
		}
		task = null;
		// The directory is deleted even when nothing is dirty, and status becomes 0 whether or not
		// the delete succeeded.
		boolean result = DownloadManager.deleteRecursive(dir);
		status = 0;
		if (dirty) {
			totalSize = pendingTotalSize;
			version = pendingVersion;
			url = pendingUrl;
			dirty = false;
		}
		return result;
	}

	public final File[] listFiles() {
		return this.dir.listFiles(new EntryFilter(this));
	}
	
	


	public final long getSize() {
		return size;
	}

	public final String getName() {
		return dir.getName();
	}


	public final int getStatus() {
		return status;
	}


	public final String getUrl() {
		return url;
	}

	public final String[] getUrls() {
		return mirrorUrls;
	}

	public final long getTotalSize() {
		return totalSize;
	}

	public final File getPackFile() {
		return packFile;
	}

	public final File getDir() {
		return this.dir;
	}
	
	
}
