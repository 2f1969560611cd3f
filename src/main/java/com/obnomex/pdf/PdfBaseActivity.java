/*
 * Base screen of the reader that reads its configuration from the launch intent and passes the
 * same configuration on to activities it starts through startActivity or startActivityForResult.
 * onCreate copies the extras into fields, using the constructor's values as defaults, and builds
 * the progress dialog and keyboard manager that the helper methods rely on; addReaderExtras then
 * forwards file path, flags and the currently visible pages to each child screen. It also supplies
 * shared dialogs: a one-button alert, a reusable progress dialog and a lazily built exit
 * confirmation.
 */
package com.obnomex.pdf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.obnomex.resources.ResourceStrings;

import java.io.File;

class PdfBaseActivity extends FragmentActivity {
	
	private String filePath;
	private File file;
	private File directory;
	
	private String urlTemplate; 
	private String documentTitle;
	private String bookmarksPrefix;
	private String customTemplatePath;
	
	private int startRawPageIdx;
	private int previewMaxPages;
	private boolean landscape50zoom;
	private boolean portrait50zoom;
	private boolean hasMedia;
	private boolean sendPageByEmail;
	private boolean serverTextSearchEnabled;
	private boolean localTextSearchEnabled;

	private ProgressDialog progressDialog;
	private File cacheDirectory;
	
	private InputMethodManager inputMethodManager;
	
	int[] visiblePhysicalPages;
	int[] visibleLogicalPages;
	int[] visibleLogicalPageNumbers;
	
	private AlertDialog confirmDialog = null;

	/**
	 * Fallbacks used when an extra is missing: no URL template, start at raw page 0, no preview
	 * limit, portrait50zoom on and landscape50zoom off, no media, and sending by email and both
	 * searches enabled.
	 */
	public PdfBaseActivity() {
		
		urlTemplate = null; 
		startRawPageIdx = 0;
		previewMaxPages = -1;
		landscape50zoom = false;
		portrait50zoom = true;
		
		hasMedia = false;
		
		sendPageByEmail = true;
		serverTextSearchEnabled = true;
		localTextSearchEnabled = true;
	}
	
	protected static void noOp() {
	}
	
	/**
	 * Key strings here must match those read in onCreate, including the spelling
	 * PDF_BOOKMARKS_PREFFIX, or a started reader screen falls back to its defaults.
	 */
	private void addReaderExtras(final Intent intent) {
		
		intent.putExtra("PDF_FILE_PATH", filePath);
		intent.putExtra("PDF_TITLE", documentTitle);
		intent.putExtra("ppdUrlTemplate", urlTemplate);
		intent.putExtra("PDF_BOOKMARKS_PREFFIX", bookmarksPrefix);
		intent.putExtra("PDF_START_RAW_PAGE_IDX", startRawPageIdx);
		intent.putExtra("PDF_PREVIEW_MAX_PAGES", previewMaxPages);
		
		intent.putExtra("pdfLandscape50zoom", landscape50zoom);
		intent.putExtra("pdfPortrait50zoom", portrait50zoom);
		intent.putExtra("PDF_HAS_MEDIA", hasMedia);
		intent.putExtra("PDF_SEND_PAGE_BY_EMAIL", sendPageByEmail);
		intent.putExtra("SERVER_TEXT_SEARCH_ENABLED", serverTextSearchEnabled);
		intent.putExtra("LOCAL_TEXT_SEARCH_ENABLED", localTextSearchEnabled);
		intent.putExtra("pdfAVCustomTemplatePath", customTemplatePath);
		
		// Null arrays are allowed; they are read back as null in onCreate.
		intent.putExtra("PDF_CURR_VISIBLE_PHYSICAL_PAGES_IDX", visiblePhysicalPages);
		intent.putExtra("PDF_CURR_VISIBLE_LOGICAL_PAGES_IDX", visibleLogicalPages);
		intent.putExtra("PDF_CURR_VISIBLE_LOGICAL_PAGES_NO", visibleLogicalPageNumbers);
	}
	
	/**
	 * Subclasses can override this to change how the exit confirmation closes the screen; the
	 * default just finishes.
	 */
	protected void closeScreen() {
		
		finish();
	}
	
	protected final void onExitConfirmed() {
		
		closeScreen();
	}
	
	/**
	 * A zero resource id means omit: no title, no message, or the platform OK label for the
	 * button. The dialog is shown before it is returned.
	 */
	public AlertDialog showAlert(final int title, final int message, 
			final int buttonLabel, final DialogInterface.OnClickListener listener) {
		
		final AlertDialog.Builder b = new AlertDialog.Builder(this);
		
		if(title != 0)
			b.setTitle(title);
		
		if(message != 0)
			b.setMessage(message);
		
		if(buttonLabel == 0)
			b.setPositiveButton(android.R.string.ok, listener);
		else
			b.setPositiveButton(buttonLabel, listener);
		
        final AlertDialog alert = b.create();
        
        alert.show();
        
        return alert;
	}
	
	public void showProgress(final int message, final DialogInterface.OnCancelListener listener) {
		
		// Does nothing while the dialog is already showing, so a second call cannot change its
		// message or cancel listener; it also does nothing before onCreate has built the dialog.
		if(progressDialog != null && ! progressDialog.isShowing()) {
			
			progressDialog.setOnCancelListener(listener);
			progressDialog.setMessage(message == 0 ? null : getText(message));
			progressDialog.show();
		}
	}
	
	public void showProgressMessage(final int message) {
		
		if(progressDialog != null && ! progressDialog.isShowing()) {
			
			progressDialog.setMessage(message == 0 ? null : getText(message));
			// Clearing the listener stops a cancel callback from an earlier showProgress call
			// firing for this message.
			progressDialog.setOnCancelListener(null);
			progressDialog.show();
		}
	}
	
	public boolean isLandscape50zoom() {
		return landscape50zoom;
	}
	
	public int[] getVisibleLogicalPageNumbers() {
		return visibleLogicalPageNumbers;
	}
	
	public void hideKeyboard(final View view) {

		// Uses the manager fetched in onCreate, so this and showKeyboard only work after onCreate.
		inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
	}
	
	public boolean hasUrlTemplate() {

		return urlTemplate != null;
	}
	
	public void hideProgress() {
		
		if(progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}
	
	public String getFilePath() {
		
		return filePath;
	}
	
	public File getCacheDirectory() {
		
		// Resolved once and cached: the custom template path is used only if it exists at the
		// first call, otherwise the default template directory; later changes on disk are not
		// re-checked.
		if(cacheDirectory == null) {

			if(customTemplatePath == null)
				cacheDirectory = PdfFiles.getDefaultTemplateDirectory();
			else {

				cacheDirectory = new File(customTemplatePath);
				if(! cacheDirectory.exists())
					cacheDirectory = PdfFiles.getDefaultTemplateDirectory();
			}
		}
		
		return cacheDirectory;
	}
	
	public int[] getVisibleLogicalPages() {
		
		return visibleLogicalPages;
	}
	
	public int[] getVisiblePhysicalPages() {

		return visiblePhysicalPages;
	}
	
	public String getUrlTemplate() {
		
		return urlTemplate;
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		final Intent startIntent = getIntent();
		
		filePath = startIntent.getStringExtra("PDF_FILE_PATH");
		// The file path extra is required, since a File cannot be built from a null path.
		file = new File(filePath);
		
		// The path may name a directory itself; otherwise its parent is used as the document
		// directory.
		if(file.isDirectory())
			directory = file;
		else
			directory = file.getParentFile();
		
		urlTemplate = startIntent.getStringExtra("ppdUrlTemplate");
		documentTitle = startIntent.getStringExtra("PDF_TITLE");
		
		// A missing title becomes an empty string so callers get no null title after onCreate.
		if(documentTitle == null)
			documentTitle = "";
		
		bookmarksPrefix = startIntent.getStringExtra("PDF_BOOKMARKS_PREFFIX");
		// Each read passes the current field value as default, so the constructor settings survive
		// a missing extra.
		startRawPageIdx = startIntent.getIntExtra("PDF_START_RAW_PAGE_IDX", startRawPageIdx);
		previewMaxPages = startIntent.getIntExtra("PDF_PREVIEW_MAX_PAGES", previewMaxPages);
		
		landscape50zoom = startIntent.getBooleanExtra("pdfLandscape50zoom", landscape50zoom);
		portrait50zoom = startIntent.getBooleanExtra("pdfPortrait50zoom", portrait50zoom);
		hasMedia = startIntent.getBooleanExtra("PDF_HAS_MEDIA", hasMedia);
		sendPageByEmail = startIntent.getBooleanExtra("PDF_SEND_PAGE_BY_EMAIL", sendPageByEmail);
		
		serverTextSearchEnabled = startIntent.getBooleanExtra("SERVER_TEXT_SEARCH_ENABLED", 
				serverTextSearchEnabled);
		
		localTextSearchEnabled = startIntent.getBooleanExtra("LOCAL_TEXT_SEARCH_ENABLED", 
				localTextSearchEnabled);
		
		customTemplatePath = startIntent.getStringExtra("pdfAVCustomTemplatePath");
		
		visiblePhysicalPages = startIntent.getIntArrayExtra("PDF_CURR_VISIBLE_PHYSICAL_PAGES_IDX");
		visibleLogicalPages = startIntent.getIntArrayExtra("PDF_CURR_VISIBLE_LOGICAL_PAGES_IDX");
		visibleLogicalPageNumbers = startIntent.getIntArrayExtra("PDF_CURR_VISIBLE_LOGICAL_PAGES_NO");

		// Indeterminate and not cancelled by touching outside; back may still cancel it, which
		// triggers the listener set in showProgress.
		progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate(true);
		progressDialog.setCanceledOnTouchOutside(false);
		
		inputMethodManager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	public String getBookmarksPrefix() {
		
		return bookmarksPrefix;
	}
	
	public boolean hasPreviewLimit() {
		
		// -1, the default, means no limit; 0 and any positive count set one.
		return previewMaxPages >= 0;
	}
	
	public boolean hasMedia() {
		
		return hasMedia;
	}
	
	public File getFile() {
		return file;
	}
	
	public void showKeyboard(final View view) {

		inputMethodManager.showSoftInput(view, 0);
	}
	
	@Override
	public void startActivity(final Intent intent) {
		
		addReaderExtras(intent);
		super.startActivity(intent);
	}
	
	@Override
	public void startActivityForResult(final Intent intent, 
			final int code) {
		
		addReaderExtras(intent);
		super.startActivityForResult(intent, code);
	}
	
	public File getDirectory() {
		
		return directory;
	}
	
	public boolean isServerTextSearchEnabled() {
		return serverTextSearchEnabled;
	}
	
	public boolean isLocalTextSearchEnabled() {
		return localTextSearchEnabled;
	}
	
	public AlertDialog getConfirmDialog() {
		
		// Built once and reused, so both buttons keep their listeners for the activity's lifetime.
		if(confirmDialog == null) {
			
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);	
			
			builder.setTitle(ResourceStrings.exitDialogTitle);
			builder.setMessage(ResourceStrings.exitDialogMessage);
			
			builder.setNegativeButton(ResourceStrings.exitDialogCancel, new NoOpClickListener(this));
			builder.setPositiveButton(ResourceStrings.exitDialogConfirm, new ExitClickListener(this));
			
			confirmDialog = builder.create();
			// A touch outside the dialog does not dismiss it.
			confirmDialog.setCanceledOnTouchOutside(false);
		}
		
		return confirmDialog;
	}
	
	public boolean isSendPageByEmail() {
		
		return sendPageByEmail;
	}

	public boolean isPortrait50zoom() {
		
		return portrait50zoom;
	}
	
	public String getDocumentTitle() {

		return documentTitle;
	}
}
