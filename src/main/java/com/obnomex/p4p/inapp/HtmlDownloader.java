/*
 * Downloads a message's page into index.html inside that message's directory, treating the message
 * text as the URL. The directory and file are created first, then the GET response body is
 * streamed into the file. startDownload chooses between a new thread and the caller's thread.
 * Clients and streams are closed in finally whatever the outcome.
 */
package com.obnomex.p4p.inapp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import com.obnomex.util.HttpUtil;

final class HtmlDownloader extends Thread {

	InappMessage message;

	public HtmlDownloader(InappMessage m) {
		this.message = m;
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1; errors inside the copy are swallowed here,
	 * so run returns normally and keeps whatever bytes were written.
	 */
	private static void copy(InputStream is, OutputStream os) {
		try {
			byte[] buffer = new byte[1024];
			int n = 0;
			while (-1 != (n = is.read(buffer, 0, buffer.length))) {
				os.write(buffer, 0, n);
			}
		} catch (Exception ignored) {

		}
	}

	/**
	 * true calls Thread.start, which a Thread object allows only once; false runs the download on
	 * the caller's thread.
	 */
	public final void startDownload(boolean backgroundThread) {
		if (backgroundThread) {
			start();
		} else {
			run();
		}
	}

	@Override
	public final void run() {
		FileOutputStream fos = null;
		InputStream in = null;
		DefaultHttpClient client = null;
		// Every failure is swallowed and deletes index.html, so getHtmlUrl does not treat a
		// partial one as present.
		try {
			// Creating the folder structure before downloading
			File directory = message.getDirectory();
			if (!directory.isDirectory())
				directory.mkdirs();

			// Creating the file
			File file = new File(directory, "index.html");
			if (!file.exists())
				file.createNewFile();

			// Downloading and writing into the file
			fos = new FileOutputStream(file);
			client = HttpUtil.createClient();
			in = client.execute(new HttpGet(message.getMessageText()))
					.getEntity().getContent();
			copy(in, fos);
		} catch (Throwable ignored) {
			try {
				new File(message.getDirectory(), "index.html").delete();
			} catch (Throwable ignoredDelete) {
			}
		} finally {
			try {
				// in or fos is still null when a failure came before it was opened, and closing it
				// then throws, which is caught here.
				in.close();
			} catch (Throwable ignored) {
			}
			try {
				fos.close();
			} catch (Throwable ignored) {
			}
			if (client != null)
				client.getConnectionManager().shutdown();
		}
	}

}
