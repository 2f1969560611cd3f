/*
 * Queues page downloads per PDF directory and reports arrived pages by broadcast. onStartCommand
 * builds a PpdTask from the intent extras. enqueueTask drops duplicates and creates a
 * PpdDownloader when none is active, and takeNextTask hands out tasks in sorted order, stopping
 * the service once the queue is empty. Screens listen through PPDBroadcastReceiver on an action
 * built from the package name and the directory name, and the queue methods share this object's
 * lock.
 */
package com.obnomex.pdf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.obnomex.pdf.engine.PagesMap;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class PdfPPDService extends Service {

	public static final String TAG = PdfPPDService.class.getSimpleName();

	private PpdDownloader ppdDownloader = null;
	/**
	 * Only the synchronized methods touch this queue.
	 */
	private List<PpdTask> pendingTasks = new LinkedList<PpdTask>();
	/**
	 * Set only when the start intent marks the document as opened, and cleared when the queue
	 * empties.
	 */
	File pdfDir;

	public static PPDBroadcastReceiver registerReceiver(Context context,
			File pdfDir, PpdListener listener) {
		PPDBroadcastReceiver receiver = new PPDBroadcastReceiver(listener);
		IntentFilter filter = new IntentFilter(buildAction(context, pdfDir));
		// From Android 13 an app-internal receiver must say so.
		if (Build.VERSION.SDK_INT >= 33) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
		return receiver;
	}

	/**
	 * Tells the listeners of pdfDir which pages have arrived.
	 */
	final void sendValidPages(File pdfDir, boolean[] validPages) {
		Intent i = new Intent(buildAction(this, pdfDir));
		// Limiting the broadcast to this package keeps it inside the app.
		i.setPackage(getPackageName());
		i.putExtra(EXTRA_VALID_PAGES, validPages);
		sendBroadcast(i);
	}

	static final String EXTRA_VALID_PAGES = "ppdValidPages";

	/**
	 * Hands the valid pages of each broadcast to its listener.
	 */
	public static final class PPDBroadcastReceiver extends BroadcastReceiver {
		final PpdListener listener;

		public PPDBroadcastReceiver(PpdListener listener) {
			this.listener = listener;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean[] valid = intent.getBooleanArrayExtra(EXTRA_VALID_PAGES);
			// Broadcasts without the extra are ignored.
			if (valid != null) {
				listener.setValidPages(valid);
			}
		}
	}

	public static PagesMap openPdfDocument(File mapFile) {
		PagesMap map = null;
		try {
			// Returns null, with a warning logged, when the map cannot be opened.
			map = new PagesMap(mapFile);
		} catch (Throwable e) {
			Log.w(TAG, "Cannot open pages map " + mapFile, e);
		}
		return map;
	}

	public final synchronized PpdTask takeNextTask() {
		PpdTask task = null;
		// With an empty queue the downloader and pdfDir are cleared, the service stops, and null
		// is returned.
		if (pendingTasks.isEmpty()) {
			ppdDownloader = null;
			pdfDir = null;
			stopSelf();
		} else {
			if (pendingTasks.size() > 1) {
				// Sorting uses PpdTask's natural order and runs only when there is something to
				// sort.
				Collections.sort(pendingTasks);
			}
			task = pendingTasks.remove(0);
		}
		return task;
	}

	public final synchronized void enqueueTask(PpdTask task) {
		// Duplicates by PpdTask.equals are dropped.
		if (!pendingTasks.contains(task)) {
			pendingTasks.add(task);
		}
		// A non-null ppdDownloader marks an active downloader, so at most one is created at a
		// time.
		if ((ppdDownloader == null) && (!pendingTasks.isEmpty())) {
			ppdDownloader = new PpdDownloader(this);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int result = START_NOT_STICKY;
		try {
			// A null intent or a missing path throws here; the catch then returns
			// START_NOT_STICKY, while success returns START_STICKY.
			File pdfDir = new File(intent.getStringExtra("ppdPdfDirPath"));
			if (intent.getBooleanExtra("ppdFlagIsOpened", false)) {
				this.pdfDir = pdfDir;
			}
			enqueueTask(new PpdTask(this, pdfDir, intent
					.getStringExtra("ppdUrlTemplate")));
			result = START_STICKY;
		} catch (Throwable e) {
		}
		return result;
	}

	static String buildAction(Context context, File pdfDir) {
		// For example, package "p" and directory "doc7" give "p.PPDaction.doc7". Directories with
		// the same name under different parents share one action.
		return context.getPackageName() + ".PPDaction." + pdfDir.getName();
	}

	public static File getZipFile(File pdfDir, int pageIndex) {
		// For example, page 3 maps to "3.zip" inside pdfDir.
		return new File(pdfDir, pageIndex + ".zip");
	}

	public static void startPpdDownload(Context context, File pdfDir,
			String urlTemplate, boolean isOpened) {
		// Uses the application context so the intent does not depend on the caller's lifetime.
		Intent i = new Intent(context.getApplicationContext(),
				PdfPPDService.class);
		i.putExtra("ppdPdfDirPath", pdfDir.getAbsolutePath());
		i.putExtra("ppdUrlTemplate", urlTemplate);
		i.putExtra("ppdFlagIsOpened", isOpened);
		context.startService(i);
	}
}
