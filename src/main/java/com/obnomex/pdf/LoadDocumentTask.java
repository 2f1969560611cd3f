/*
 * Opens the PDF off the UI thread and prepares the reader's shared static state: media list,
 * bookmarks cache and search adapter. doInBackground sets those statics directly, while
 * onPostExecute on the UI thread publishes the document only on success, clears bookmarks,
 * document and media list on failure, and then hands the outcome to setupReader.
 */
package com.obnomex.pdf;

import android.os.AsyncTask;

import com.obnomex.p4p.cache.MessageCache;
import com.obnomex.p4p.cache.CacheManager;
import com.obnomex.p4p.media.MediaCache;
import com.obnomex.pdf.engine.PdfSource;

import java.io.File;

public final class LoadDocumentTask extends AsyncTask {
	
	final PdfReaderActivity activity; 
	PdfSource document;

	public LoadDocumentTask(final PdfReaderActivity activity) {
		document = null;
		this.activity = activity; 
	}
	
	/**
	 * Only source[0] is used; any Throwable thrown while opening or building the caches is turned
	 * into false instead of reaching the task.
	 */
	private final Boolean openDocument(final File... source) {
		Boolean result;
		
		try {
			
			final File f = source[0];
			document = activity.openDocument(f);
			
			if(document == null) 
				result = false;
			else {

				// Media is loaded from the PDF's own directory only when the launch extras set the
				// media flag.
				if(activity.hasMedia()) {
					
					MediaCache.init(document.getFile().getParentFile());
					PdfReaderActivity.mediaList = MediaCache.loadMediaBundle(document.getFile());
				}
				
				// A named cache group is used only when no bookmarks exist yet and a prefix is
				// set; in every other case a fresh in-memory MessageCache replaces bookmarks.
				if(PdfReaderActivity.bookmarks == null && activity.getBookmarksPrefix() != null) {

					CacheManager.init(activity.getBaseContext());
					final CacheManager cacheManager = CacheManager.getInstance();
					PdfReaderActivity.bookmarks = cacheManager.getGroup(activity.getBookmarksPrefix());
				} else
					PdfReaderActivity.bookmarks = new MessageCache();

				PdfReaderActivity.searchAdapter = activity.createSearchAdapter(document);
				
				result = true;
			}
		} catch(final Throwable e) {
			
			result = false;
		}
		
		return result;
	}
	
	@Override
	protected final Object doInBackground(final Object... params) {

		return openDocument((File[])params);
	}
	
	@Override
	protected final void onPostExecute(final Object r) {

		final Boolean result = (Boolean)r;

		if(result) {
			
			PdfReaderActivity.document = document;
		} else {
			PdfReaderActivity.bookmarks = null;
			PdfReaderActivity.document = null;
			PdfReaderActivity.mediaList = null;
		}

		activity.setupReader(result);
	}
}
