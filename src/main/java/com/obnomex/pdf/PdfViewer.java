package com.obnomex.pdf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Builds the start intent of the reader for one document and opens it.
 */
public final class PdfViewer {

	private final Context context;
	private final Intent intent;

	PdfViewer(final Context context, final Intent intent) {
		this.context = context;
		this.intent = intent;
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
	}

	public final Intent getIntent() {
		return intent;
	}

	/**
	 * Starts the reader; true once it is started, false when it could not be.
	 */
	public final boolean open() {
		try {
			context.startActivity(intent);
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	/** Limits the readable pages (a preview); a negative count means no limit. */
	public final void setPageCount(final int pageCount) {
		intent.putExtra("PDF_PREVIEW_MAX_PAGES", pageCount);
	}

	public final void resetPageCount() {
		intent.removeExtra("PDF_PREVIEW_MAX_PAGES");
	}

	public final void setStartPage(final int rawPage) {
		intent.putExtra("PDF_START_RAW_PAGE_IDX", rawPage);
	}

	public final void setHasMedia(final boolean hasMedia) {
		intent.putExtra("PDF_HAS_MEDIA", hasMedia);
	}

	/** 1 shows every page alone, also in landscape. */
	public final void setDisplayFlag(final int flag) {
		intent.putExtra("PDF_DISPLAY_FLAG", flag);
	}

	/** Names the bookmark group of the document's saved pages. */
	public final void setCacheKey(final String key) {
		intent.putExtra("PDF_BOOKMARKS_PREFFIX", key);
	}

	public final void setTitle(final String title) {
		intent.putExtra("PDF_TITLE", title);
	}

	public final void setPortraitZoom(final boolean zoom50) {
		intent.putExtra("pdfPortrait50zoom", zoom50);
	}

	public final void setLandscapeZoom(final boolean zoom50) {
		intent.putExtra("pdfLandscape50zoom", zoom50);
	}
}
