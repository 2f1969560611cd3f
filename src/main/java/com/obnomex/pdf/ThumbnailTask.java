/*
 * Shows a saving message, then in the background fits the page bitmap into thumbnail bounds and
 * adds it to the bookmarks; on completion hides progress and confirms with an alert only on
 * success.
 */
package com.obnomex.pdf;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.obnomex.resources.ResourceStrings;

/**
 * Scales a page bitmap to thumbnail bounds off the UI thread and saves it through the static
 * bookmarks.
 */
final class ThumbnailTask extends AsyncTask {
	
	final PdfReaderActivity activity;
	Bitmap bitmap;
	int pageIndex;

	public ThumbnailTask(final PdfReaderActivity activity, 
			final Bitmap bitmap, final int pageIndex) {
		this.activity = activity;
		
		this.bitmap = bitmap;
		this.pageIndex = pageIndex;
	}
	
	private Boolean createThumbnail() {
		
		Boolean result;
		
		final Bitmap resultBitmap;
		try {

			int maxWidth = activity.getThumbWidthPortrait();
			final int maxHeight = activity.getThumbHeight();
			final int bmpWidth = bitmap.getWidth();
			final int bmpHeight = bitmap.getHeight();

			// A wider-than-tall bitmap uses the landscape width limit.
			if(bmpWidth > bmpHeight)
				maxWidth = activity.getThumbWidthLandscape();

			// Bitmaps already inside the bounds are stored unscaled.
			if(bmpWidth <= maxWidth && bmpHeight <= maxHeight)
				resultBitmap = bitmap;
			else if(((float)bmpWidth / bmpHeight) >= ((float)maxWidth / maxHeight)) {

				// Width limits here. E.g. bounds 100x150 and an 800x1000 bitmap: ratio 0.8 is at
				// least 0.67, so 100 wide and 1000*100/800 = 125 high.
				final int newWidth = maxWidth;
				final int newHeight = bmpHeight * newWidth / bmpWidth;

				resultBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
			} else {

				// Height limits here. E.g. bounds 100x150 and a 600x1200 bitmap: ratio 0.5 is
				// below 0.67, so 150 high and 600*150/1200 = 75 wide.
				final int newHeight = maxHeight;
				final int newWidth = bmpWidth * newHeight / bmpHeight;

				resultBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
			}
			
			// A null from addItem counts as failure.
			result = PdfReaderActivity.bookmarks.addItem(resultBitmap, pageIndex) == null ? 
					false : true;
					
		} catch(final Throwable e) {
			
			result = false;
		}
		
		return result;
	}
	
	@Override
	protected final Object doInBackground(final Object... params) {

		return createThumbnail();
	}
	
	@Override
	protected final void onPostExecute(final Object r) {
		
		activity.hideProgress();
		if(Boolean.TRUE.equals(r))
			activity.showAlert(0, ResourceStrings.bitmapSavedMessage, ResourceStrings.alertButton, null);
	}
	
	@Override
	protected final void onPreExecute() {

		activity.showProgressMessage(ResourceStrings.savingBitmapMessage);
	}
}
