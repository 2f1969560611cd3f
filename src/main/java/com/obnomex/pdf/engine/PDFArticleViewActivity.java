/*
 * Shows the article media of one PDF page. launch puts into the intent the page's media as a JSON
 * string, the selected item's position in that list, the media directory and the raw page index.
 * onCreate loads the cached media bundle from that directory, parses the JSON against it, and
 * builds pages with the selected item first, followed by the page's other article items. The font
 * size survives recreation through instance state and relaunches through shared preferences,
 * written in onStop.
 */
package com.obnomex.pdf.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import pl.selratec.fakt.LayoutIdHolder;

public class PDFArticleViewActivity extends Activity {

	/**
	 * Any failure, including a context that is not an Activity, is logged and reported as false.
	 */
	public static boolean launch(Context context, com.obnomex.p4p.media.MediaItem item, com.obnomex.p4p.media.MediaList resources) {
		try {
			Intent intent = new Intent(context, com.obnomex.doc.engine.DocEngineConstants.articleActivityClass);
			intent.putExtra("pdfMediaJson", resources.getMediaArray(item.getIndex()).toString());
			intent.putExtra("pdfSelectedMediaIdx", resources.getMediaItems(item.getIndex()).indexOf(item));
			intent.putExtra("pdfMediaDirPath", resources.getMediaDir().getAbsolutePath());
			intent.putExtra("pdfRawPageIdx", item.getIndex());
			context.startActivity(intent);
			Activity activity = (Activity) context;
			activity.overridePendingTransition(LayoutIdHolder.dialogLayoutId, 0);
			return true;			
		} catch (Throwable e) {
			Log.e("PDF", "Error launching article", e);
			return false;
		}
	}
	

	private File mediaDir;
	private List<com.obnomex.p4p.media.ArticleHtmlMedia> pages;
	private com.obnomex.p4p.media.MediaList mediaStore;
	private JSONArray mediaJson;
	private int selectedIdx;
	private int fontSize = 1;
	private int rawPageIdx;
	
	
	/**
	 * Falls back to size 1 when the preference is missing or cannot be read.
	 */
	private int loadFontSize() {
		try {
			SharedPreferences prefs = getSharedPreferences("pdfAV", Context.MODE_PRIVATE);
			return prefs.getInt("pdfAvFontSize", 1);			
		} catch (Throwable t) {
			return 1;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Saved instance state takes priority over the stored preference, so a rotated screen
			// keeps the size it had.
			if (savedInstanceState != null)
				fontSize = savedInstanceState.getInt("mSize", 1);
			else
				fontSize = loadFontSize();
			mediaDir = new File(getIntent().getStringExtra("pdfMediaDirPath"));
			mediaStore = com.obnomex.p4p.media.MediaCache.loadMediaBundle(mediaDir);
			String mediaJsonStr = getIntent().getStringExtra("pdfMediaJson");
			rawPageIdx = getIntent().getIntExtra("pdfRawPageIdx", 0);
			mediaJson = mediaJsonStr != null ? new JSONArray(mediaJsonStr) : new JSONArray();

			List<com.obnomex.p4p.media.MediaItem> allMedia = mediaStore.parseMedia(mediaJson, rawPageIdx);
			pages = new ArrayList<com.obnomex.p4p.media.ArticleHtmlMedia>();
			
            // Removing the selected item by index keeps it from being added twice by the loop
            // below. A selected item that is not ArticleHtmlMedia fails the cast and ends in the
            // catch below.
            com.obnomex.p4p.media.MediaItem curr = allMedia.remove(getIntent().getIntExtra("pdfSelectedMediaIdx", 0));
            selectedIdx = curr.getPage();
            pages.add((com.obnomex.p4p.media.ArticleHtmlMedia) curr);
            for (int i = 0, icount = allMedia.size(); i < icount; i++) {
            	com.obnomex.p4p.media.MediaItem m = allMedia.get(i);
            	// Only article items are kept; other media types on the page are dropped.
            	if (m instanceof com.obnomex.p4p.media.ArticleHtmlMedia) {
            		pages.add((com.obnomex.p4p.media.ArticleHtmlMedia) m);
            	}
            }
            
		} catch (Throwable e) {
			// Any failure while rebuilding the media closes the activity rather than showing an
			// empty view.
			Log.e("PDF", "Error launching article act", e);
			finish();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("mSize", fontSize);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		try {
			SharedPreferences prefs = getSharedPreferences("pdfAV", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("pdfAvFontSize", fontSize);
			// commit writes synchronously, so the size is stored before onStop returns.
			editor.commit();
		} catch(Throwable t) {}
	}
}
