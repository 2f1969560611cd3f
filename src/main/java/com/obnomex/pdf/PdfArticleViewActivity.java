/*
 * Shows the articles of one PDF page in a ViewPager with a row of navigation buttons.
 * launchArticle packs the page's media JSON, the selected item's list position, the media
 * directory and the raw page index into the intent. onCreate parses these again and puts the
 * selected item first, followed by the page's other HTML and JSON articles. The selector and the
 * pager follow each other through onItemSelected and onPageSelected. fontSizeIndex is shared
 * state: it is read from saved state or preferences, changed by the font buttons, saved in onStop,
 * and read by ArticleFragment when it loads.
 */
package com.obnomex.pdf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.media.ArticleHtmlMedia;
import com.obnomex.p4p.media.ArticleJsonMedia;
import com.obnomex.p4p.media.ArticleTemplate;
import com.obnomex.p4p.media.MediaCache;
import com.obnomex.p4p.media.MediaItem;
import com.obnomex.p4p.media.MediaList;
import com.obnomex.resources.AnimRes;
import com.obnomex.resources.IdRes;
import com.obnomex.resources.LayoutRes;
import com.obnomex.resources.ResourceStrings;
import com.obnomex.util.gui.ButtonGroup;
import com.obnomex.util.gui.ItemFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class PdfArticleViewActivity extends PdfBaseActivity implements
		ViewPager.OnPageChangeListener, ItemFactory {

	/**
	 * Built by the first getAdapter call of this screen, with its document's media dir and font
	 * index.
	 */
	ArticleTemplate sharedAdapter = null;

	/**
	 * Index 0 holds the selected item, and positions here match pager pages and selector buttons.
	 */
	protected List<MediaItem> articles;
	ButtonGroup pageSelector;
	private JSONArray mediaJson;
	private MediaList mediaStore;
	private File mediaDir;
	private int rawPageIndex;
	private int pageNumber;

	ViewPager viewPager;
	PdfArticlePagerAdapter pagerAdapter;
    ArticleFragment currentFragment;
	/**
	 * Indexes fontSizeLabels, so it runs from 0 to 2. The default 1 selects the "130%" label and
	 * the original-size URL. Only the inc and dec buttons keep it in range.
	 */
	protected int fontSizeIndex = 1;

	SparseArray<String> fragmentTitles = new SparseArray<String>();

	TextView titleView;
	String titleFormat;
	boolean isPremium = true;

	protected String[] fontSizeLabels = new String[] { "100%", "130%", "160%" };
	protected int initialFontSize = 0;

	@Override
	public final void onItemSelected(int index) {
		viewPager.setCurrentItem(index);
	}

	@Override
	public final void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public final void onPageSelected(int pos) {
		// Keeps the button row in step when the user swipes.
		pageSelector.setSelected(pos, false);
	}

	@Override
	public final void onPageScrollStateChanged(int pos) {
	}

	public static boolean launchArticle(Activity a, MediaItem item,
			MediaList store) {
		boolean result = false;
		try {
			// Returns false when no article activity class is configured. Any exception is logged
			// and also gives false.
			if (null != PdfFiles.getInstance().articleActivityClass) {
				Intent i = new Intent(a, PdfFiles.getInstance().articleActivityClass);
				i.putExtra("pdfMediaJson",
						store.getMediaArray(item.getIndex()).toString());
				// onCreate uses this value as a list index into the parsed items, so it is the item's
				// position in that list, which skips entries of unknown or missing type.
				i.putExtra("pdfSelectedMediaIdx", store.getMediaItems(item.getIndex()).indexOf(item));
				i.putExtra("pdfMediaDirPath", store.getMediaDir()
						.getAbsolutePath());
				i.putExtra("pdfRawPageIdx", item.getIndex());
				a.startActivity(i);
				a.overridePendingTransition(AnimRes.articleOpenEnter, AnimRes.articleOpenExit);
				result = true;
			}
		} catch (Throwable e) {
			Log.e("PDF", "Error launching article", e);
		}
		return result;
	}

	public final ArticleFragment createFragment(int index) {
		return new ArticleFragment(this, index);
	}

	/**
	 * Built once per screen. Later calls ignore the current fontSizeIndex.
	 */
	protected final ArticleTemplate getAdapter() {
		if (sharedAdapter == null) {
			sharedAdapter = new ArticleTemplate(getCacheDirectory(), mediaDir, fontSizeLabels,
					fontSizeIndex);
		}
		return sharedAdapter;
	}

	@Override
	public final View createView() {
		return LayoutInflater.from(this).inflate(LayoutRes.articleNavItem, null);
	}

	public void layoutOnBackBtn(View v) {
		onBackPressed();
	}

	private int loadFontSizePref() {
		int fontSize = 1;
		try {
			// Falls back to 1 when the preference is missing or cannot be read.
			fontSize = getSharedPreferences("pdfAV", MODE_PRIVATE).getInt("pdfAvFontSize",
					1);
		} catch (Throwable e) {
		}
		return fontSize;
	}

	/**
	 * Despite its name, returns the URL of the HTML variant for the current font index: 0 gives
	 * the small URL, 1 the original, and anything else the big one. For example, index 2 gives
	 * getBigUrl. Items that are not HTML articles give null.
	 */
	protected final String getArticleTitle(final int index) {
		String result;
		if (this.articles.get(index) instanceof ArticleHtmlMedia) {
			switch (this.fontSizeIndex) {
			case 0:
				result = ((ArticleHtmlMedia) this.articles.get(index))
						.getSmallUrl();
				break;
			case 1:
				result = ((ArticleHtmlMedia) this.articles.get(index))
						.getOriginalUrl();
				break;
			default:
				result = ((ArticleHtmlMedia) this.articles.get(index))
						.getBigUrl();
				break;
			}
		} else {
			result = null;
		}
		return result;
	}
	
	@Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            if (savedInstanceState != null) {
                // Saved state takes precedence over the preference, so a restart keeps the size in
                // use.
                this.fontSizeIndex = savedInstanceState.getInt("mSize", 1);
            } else {
                this.fontSizeIndex = this.loadFontSizePref();
            }
            this.articles = new ArrayList<MediaItem>();
            this.mediaDir = new File(this.getIntent().getStringExtra("pdfMediaDirPath"));
            this.mediaStore = MediaCache.loadMediaBundle(this.mediaDir);
            final String jstring = this.getIntent().getStringExtra("pdfMediaJson");
            this.rawPageIndex = this.getIntent().getIntExtra("pdfRawPageIdx", 0);
            // A missing JSON extra parses as an empty list.
            this.mediaJson = jstring == null ? new JSONArray() : new JSONArray(jstring);
            final List<MediaItem> allItems = this.mediaStore.parseMedia(this.mediaJson, this.rawPageIndex);
            // With this extra the screen closes at once through layoutOnBackBtn. isFinishing then
            // becomes true and the view setup below is skipped.
            if (this.getIntent().hasExtra("CustomSetOfArticles")) {
                this.getIntent();
                this.layoutOnBackBtn(null);
            }
            else {
                // The selected item is taken out by its list position and added first whatever its
                // type. For example, with [A,B,C] and index 1, the list becomes B, then A and C if
                // they are HTML or JSON articles. An index out of range throws, and the catch
                // below closes the screen.
                final MediaItem selectedItem = allItems.remove(this.getIntent().getIntExtra("pdfSelectedMediaIdx", 0));
                this.pageNumber = selectedItem.getPage();
                this.articles.add(selectedItem);
                for (int idx = 0; idx < allItems.size(); ++idx) {
                    final MediaItem item = allItems.get(idx);
                    if (item instanceof ArticleHtmlMedia || item instanceof ArticleJsonMedia) {
                        this.articles.add(item);
                    }
                }
            }
            if (!this.isFinishing()) {
                this.setContentView(LayoutRes.articleView);
                this.isPremium = App.getInstance().isLargeScreen();
                final ViewGroup navPanel = (ViewGroup)this.findViewById(IdRes.articleNavPanel);
                this.pageSelector = new ButtonGroup(navPanel, this, this.articles.size());
                if (savedInstanceState != null) {
                    // Only the selector is restored from saved state.
                    this.pageSelector.setSelected(savedInstanceState.getInt("artIdx", 0), false);
                }
                this.titleView = (TextView)this.findViewById(IdRes.articleTitle);
                this.titleFormat = this.getString(ResourceStrings.pageFormat);
                // The title shows the page number of the selected item, not of the article in
                // view.
                this.titleView.setText((CharSequence)String.format(this.titleFormat, this.pageNumber));
                this.pagerAdapter = new PdfArticlePagerAdapter(this, this.getSupportFragmentManager());
                (this.viewPager = (ViewPager)this.findViewById(IdRes.articlePager)).setSaveEnabled(false);
                this.viewPager.setAdapter(this.pagerAdapter);
                this.viewPager.setOnPageChangeListener(this);
            }
        }
        catch (Throwable e) {
            Log.e("PDF", "Error launching article act", e);
            // Any setup failure is logged and closes the screen.
            this.finish();
        }
    }
	
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(AnimRes.articleCloseEnter, AnimRes.articleCloseExit);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("mSize", fontSizeIndex);
		outState.putInt("artIdx", this.pageSelector.getSelected());
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		try {
			int fontSize = this.fontSizeIndex;
			final SharedPreferences.Editor editor = this.getSharedPreferences("pdfAV", MODE_PRIVATE).edit();
			editor.putInt("pdfAvFontSize", fontSize);
			// commit writes the preference before this call returns.
			editor.commit();
		} catch (Throwable e) {
		}
	}

	public void layoutOnIncFontSize(View view) {
		try {
			boolean fontChanged = false;
			// Steps up at most to the last label. For example, at 2 with three labels nothing
			// changes and nothing reloads. Exceptions are swallowed, including when
			// currentFragment is null.
			if (fontSizeIndex < fontSizeLabels.length - 1) {
				fontSizeIndex++;
				fontChanged = true;
			}
			if (fontChanged) {
				currentFragment.loadArticle(pageSelector.getSelected());
			}
		} catch (Throwable e) {
		}
	}

	public void layoutOnDecFontSize(View view) {
		try {
			boolean fontChanged = false;
			// Steps down at most to 0, then reloads the article shown in the selector.
			if (fontSizeIndex > 0) {
				fontSizeIndex--;
				fontChanged = true;
			}
			if (fontChanged) {
				currentFragment.loadArticle(pageSelector.getSelected());
			}
		} catch (Throwable e) {
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	public static class ArticleFragment extends Fragment {

		PdfArticleViewActivity activity;
		protected WebView webView;
		/**
		 * -1 never equals a font index, so the first view creation always loads.
		 */
		protected int loadedFontIndex = -1;
		protected int index = 0;

		/**
		 * Used by the fragment manager when it restores the fragment after a restart.
		 */
		public ArticleFragment() {
			super();
		}

		public ArticleFragment(PdfArticleViewActivity activity,
				final int index) {
			super();
			this.activity = activity;
			this.index = index;
		}

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			// The no-argument constructor leaves activity unset, so the field is filled here when
			// the fragment is restored.
			this.activity = (PdfArticleViewActivity) activity;
		}

		@Override
		public final View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			webView = new WebView(activity.getBaseContext());
			webView.getSettings().setJavaScriptEnabled(true);
		
			// Loads only when the font index differs from the one last loaded.
			refreshFontIfChanged();
			return webView;
		}

		protected final void refreshFontIfChanged() {
			if (loadedFontIndex != activity.fontSizeIndex) {
				loadArticle(index);
			}
		}

		protected final void loadArticle(int index) {
			// Does nothing while the fragment has no view.
			if (webView != null) {
				MediaItem item = activity.articles.get(index);
				// Records the index before loading so refreshFontIfChanged can compare against it.
				loadedFontIndex = activity.fontSizeIndex;
				if (item instanceof ArticleHtmlMedia) {
					String url = activity
							.getArticleTitle(index);
					webView.loadUrl(url);
				} else if (item instanceof ArticleJsonMedia) {
					// JSON articles are drawn through the screen's shared template at the current
					// font index.
					activity.getAdapter().renderToWebView(
							(ArticleJsonMedia) item, webView, loadedFontIndex);
				}
			}
		}

		@Override
		public final void onDestroyView() {
			super.onDestroyView();
			// Clearing the field turns loadArticle into a no-op until the view is created again.
			webView = null;
		}
	}
}
