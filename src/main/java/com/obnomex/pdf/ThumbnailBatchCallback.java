/*
 * Exports thumbnails for a set of pages into the files of their bookmark entries and tracks
 * completion. The constructor records each target file before requesting its export; onFileSaved
 * crosses files off as they arrive, hides progress and refreshes the overlay when none remain, or
 * does the same through the failure path on a null file.
 */
package com.obnomex.pdf;

import android.graphics.Bitmap;

import com.obnomex.p4p.cache.CacheEntry;
import com.obnomex.pdf.engine.PageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class ThumbnailBatchCallback implements TileSaveCallback {
	
	final PdfReaderActivity activity;
	List<File> pendingFiles;
	String status;
	
	int[] pageIndices;

	public ThumbnailBatchCallback(final PdfReaderActivity activity,
			final int[] pageIndices) {
		this.activity = activity;
		
		pendingFiles = new ArrayList<File>();
		status = "";
		
		this.pageIndices = pageIndices;

		for(int i = 0; i < pageIndices.length; i++) {
			
			final PageView p = PdfReaderActivity.getPageViews()[pageIndices[i]];
			final int pg = p.getPageIdsAlt()[0];
			final CacheEntry pgEntry = PdfReaderActivity.bookmarks.findEntry(null, pg);
			
			// Pages without a bookmark entry or file are skipped; if every page is skipped, no
			// export runs and no callback arrives.
			if(pgEntry == null || pgEntry.getFile() == null) {
				
				continue;
			}
			
			final File pgFile = pgEntry.getFile();
			pendingFiles.add(pgFile);
			
			final int thumbWidth = p.isLandscape() ? activity.getThumbWidthLandscape() : activity.getThumbWidthPortrait();
			
			PdfReaderActivity.getTileManager().exportTile(this.pageIndices[i], thumbWidth, activity.getThumbHeight(), pgFile, 
					Bitmap.CompressFormat.PNG, 100, this);
		}
	}

	/**
	 * Synchronized so that concurrent save reports cannot change the pending list at once.
	 */
	@Override
	public final synchronized void onFileSaved(final File file) {
		
		if(file != null) {

			final Iterator<File> it = pendingFiles.iterator();
			while(it.hasNext()) {
			
				final File item = it.next();
				if(file.equals(item)) {

					it.remove();
				}
			}
			
			if(pendingFiles.isEmpty()) {
				
				activity.hideProgress();
				activity.runOnUiThread(new BatchCompleteRunnable(this));
			}
			
			return;
		}
		
		activity.hideProgress();

		//failure
		
		activity.runOnUiThread(new BatchFailedRunnable(this));
		
		pendingFiles = null;
		pageIndices = null;
	}
}
