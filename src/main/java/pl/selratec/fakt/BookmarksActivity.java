/*
 * Shows bookmarks in a grid, grouped into sections by Timeline. onCreate returns early without a
 * session, otherwise sets up the header, state views, a non-cancelable selection dialog with a
 * BookmarkSelectionHandler, and a BookmarksSortCallback adapter over the cached entries. onStart
 * and onDismiss both reload entries from CacheManager through loadBookmarks, differing only in the
 * section they select. Clicks toggle selection while editing, or else open the bookmarked issue at
 * its page.
 */
package pl.selratec.fakt;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.cache.CacheEntry;
import com.obnomex.p4p.cache.CacheManager;
import com.obnomex.util.timeline.Timeline;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Activity to display Bookmarks
 * 
 */
public class BookmarksActivity extends CBActivity implements DialogInterface.OnDismissListener, AdapterView.OnItemClickListener {
	SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy");
	String titleText;

	ProgressDialog selectionProgressDialog;
	View progressView, contentView, errorView;
	BookmarkSelectionHandler viewController;
	Timeline<CacheEntry> dataSet;
	SectionedListAdapter<CacheEntry> bookmarkAdapter;
	List<CacheEntry> bookmarks;

	GridView gridView;
	BookmarkListAdapter helper;

	/**
	 * Reloads entries from disk on each call; a negative sectionId keeps the adapter's current
	 * section, any other value selects that section.
	 */
	private void loadBookmarks(int sectionId) {

		CacheManager.getInstance().load();

		bookmarks = CacheManager.getInstance().getEntries();
		dataSet = new Timeline<CacheEntry>(bookmarks);

		bookmarkAdapter.setSource(dataSet);
		if (sectionId >= 0) {
			bookmarkAdapter.selectSection(sectionId);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (App.getInstance().getSession() == null) {
			closeActivity();
			return;
		}

		setContentView(R.layout.activity_bookmarks);

		disableView(R.id.bookmarks_button, false);
		titleText = getString(R.string.bookmarks_item_title);
		findViewById(R.id.header_button).setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.header_title)).setText(R.string.bookmarks_title);

		gridView = (GridView) findViewById(R.id.bookmarks_grid);
		// This activity receives grid clicks through onItemClick.
		gridView.setOnItemClickListener(this);

		/* Views */
		progressView = findViewById(R.id.progress_view);
		progressView.setVisibility(View.VISIBLE);
		contentView = findViewById(R.id.content_view);
		errorView = findViewById(R.id.error_view);

		View[] normalViews = new View[] { errorView, contentView };
		View[] selectionViews = new View[] { progressView };

		/* Waiting Dialog */
		selectionProgressDialog = new ProgressDialog(this);
		selectionProgressDialog.setIndeterminate(true);
		selectionProgressDialog.setCancelable(false);
		selectionProgressDialog.setMessage(getText(R.string.selection_progress));
		// Dismissal calls onDismiss, which reloads the bookmarks while keeping the current
		// section.
		selectionProgressDialog.setOnDismissListener(this);

		viewController = new BookmarkSelectionHandler(this, progressView, contentView, errorView, normalViews, selectionViews, getText(R.string.bookmarks_selection),
				selectionProgressDialog);

		/* Get dataSet */
		CacheManager.getInstance().load();
		bookmarks = CacheManager.getInstance().getEntries();
		dataSet = new Timeline<CacheEntry>(bookmarks);

		// Holds the data loaded here until onStart reloads it and selects section 0.
		bookmarkAdapter = new BookmarksSortCallback(this, dataSet);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		loadBookmarks(-1);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		BookmarkViewHolder holder = (BookmarkViewHolder) view.getTag();

		// While editing, clicks only change the selection; invalidateViews redraws the cells to
		// show it.
		if (viewController.isEditing()) {
			viewController.toggleSelection(holder.bookmark);

			// Refresh
			gridView.invalidateViews();
		} else {
			// The bookmark's row is used as the store issue index, and its page is where the issue
			// opens.
			int index = holder.bookmark.getRow();
			// Find actual issues
			tryOpenIssue(App.getInstance().getStore().getIssue(index), holder.bookmark.getPage(), false);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Each time the activity becomes visible the data is reloaded and the first section
		// selected.
		loadBookmarks(0);
	}

}
