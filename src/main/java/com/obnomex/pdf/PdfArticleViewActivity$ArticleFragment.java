package com.obnomex.pdf;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obnomex.p4p.media.ArticleHtmlMedia;
import com.obnomex.p4p.media.ArticleJsonMedia;
import com.obnomex.p4p.media.MediaItem;

@SuppressLint("SetJavaScriptEnabled")
public class PdfArticleViewActivity$ArticleFragment extends Fragment {

	final PdfArticleViewActivity activity;
	protected WebView webView;
	/**
	 * -1 never equals a font index, so the first view creation always loads.
	 */
	protected int loadedFontIndex = -1;
	protected int index = 0;

	public PdfArticleViewActivity$ArticleFragment(PdfArticleViewActivity activity,
			final int index) {
		super();
		this.activity = activity;
		this.index = index;
	}

	@Override
	public final View a(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		webView = new WebView(activity.getBaseContext());
		webView.getSettings().setJavaScriptEnabled(true);
		
		refreshFontIfChanged();
		return webView;
	}

	/**
	 * Reloads only when the activity's font index differs from the one last loaded.
	 */
	protected final void refreshFontIfChanged() {
		if (loadedFontIndex != activity.fontSizeIndex) {
			loadArticle(index);
		}
	}

	protected final void loadArticle(int index) {
		// Does nothing while no view exists, including after it is released below.
		if (webView != null) {
			MediaItem item = activity.articles.get(index);
			// Recorded before loading so refreshFontIfChanged treats this size as current.
			loadedFontIndex = activity.fontSizeIndex;
			if (item instanceof ArticleHtmlMedia) {
				String url = activity
						.getArticleTitle(index);
				webView.loadUrl(url);
			} else if (item instanceof ArticleJsonMedia) {
				activity.getAdapter().renderToWebView(
						(ArticleJsonMedia) item, webView, loadedFontIndex);
			}
		}
	}

	@Override
	public final void F_() {
		super.F_();
		// Dropped so loadArticle skips this fragment until a new view is created.
		webView = null;
	}
}
