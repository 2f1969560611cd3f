/*
 * Lists the current publication's issues grouped by month, one ListView row per group of issues.
 * onCreate returns early without a session, otherwise wires the header, the state views and a
 * non-cancelable selection dialog into a SelectionModeController, then calls reloadItems.
 * reloadItems filters the store's issues, buckets them with Timeline and packs each month into
 * labelled and unlabelled IssueGroup rows for an ArchiveAdapter. Clicks either toggle selection or
 * download, re-download or open the issue, and dismissing the selection dialog rebuilds all rows.
 */
package pl.selratec.fakt;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.cache2.MergedIssue;
import com.obnomex.util.timeline.Section;
import com.obnomex.util.timeline.Timeline;
import com.obnomex.util.timeline.YearMonth;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity to display Publication Archive
 * 
 */
public class ArchiveActivity extends CBActivity implements DialogInterface.OnDismissListener, AdapterView.OnItemClickListener {
	static SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy");
	String emptyText, titleText, subtitleText;
	View progressView, contentView, errorView;
	SelectionModeController viewController;
	ProgressDialog selectionProgressDialog;
	List<MergedIssue> items;
	Timeline<MergedIssue> sections;

	ListView listView;

	/**
	 * Overwritten in onCreate from the archive_columns integer resource.
	 */
	int columns = 4;

	/**
	 * Rebuilt by reloadItems: each month gets one row carrying its label, followed by unlabelled
	 * rows for issues that did not fit.
	 */
	List<IssueGroup> rows = new ArrayList<IssueGroup>();

	/**
	 * Loads the items to display in the Archive
	 */
	private void reloadItems() {
		// Requires a session with a current item, which onCreate guarantees by returning early
		// when the session is null.
		items = App.getInstance().getStore().filterIssues(App.getInstance().getSession().getCurrentItem().getPublication().getDocuments(), false, App.getInstance().getCache());
		sections = new Timeline<MergedIssue>(items);

		// Cleared first so repeated reloads from onDismiss replace the rows instead of appending
		// duplicates.
		rows.clear();

		IssueGroup row;
		for (YearMonth section : sections.getMonths()) {
			Section sectionItems = sections.getSection(section.year, section.month);
			// Add all issues to current row
			List<MergedIssue> data = sectionItems.getItems();

			// Only a month's first row gets the label; overflow rows below are created with a null
			// label.
			row = new IssueGroup(this, sectionItems.getLabel());
			rows.add(row);

			for (MergedIssue issue : data) {
				// When addIssue returns false the issue starts a new unlabelled row, e.g. if the
				// third issue of a month is rejected, it and any that fit after it go on a second
				// row.
				if (!row.addIssue(issue)) {
					// Create next row for second issue
					row = new IssueGroup(this, null);
					rows.add(row);

					// Add to next row
					row.addIssue(issue);
				}
			}
		}

		// A fresh adapter is set on every reload, so listView must already be assigned.
		listView.setAdapter(new ArchiveAdapter(this, rows));
	}

	/**
	 * Layout click handler; the view's tag must be an IssueViewHolder. Status 0 starts a download,
	 * status 3 re-downloads a changed issue or opens it at page 0, and other statuses only refresh
	 * the cell.
	 */
	public void itemClicked(View view) {
		IssueViewHolder holder = (IssueViewHolder) view.getTag();

		if (viewController.isSelectionMode()) {
			viewController.toggleSelection(holder.issue);
		} else {
			if (holder.downloadRequest.getStatus() == 0) {
				App.getInstance().downloadIssue(holder.issue);
			} else if (holder.downloadRequest.getStatus() == 3) {
				if (holder.issue.isChanged()) {
					// Force re-download
					App.getInstance().getStore().removeIssue(holder.issue);
					holder.downloadRequest.commit();
					App.getInstance().downloadIssue(holder.issue);
				} else {
					tryOpenIssue(holder.issue, 0, false);
				}
			}
		}

		/* Force UI update */
		holder.bind(holder.issue);
		// Rebinding alone may not redraw, so layout and a redraw are requested; postInvalidate
		// also works off the UI thread.
		holder.itemView.requestLayout();
		holder.itemView.postInvalidate();
	}

	/**
	 * Assumes the adapter set in reloadItems, which must be a BaseAdapter.
	 */
	final void refreshAdapter() {
		((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without a session the activity finishes before any view or field is set up.
		if (App.getInstance().getSession() == null) {
			closeActivity();
			return;
		}

		setContentView(R.layout.activity_archive);

		// Disable Archive icon
		disableView(R.id.archive_button, false);
		findViewById(R.id.header_button).setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.header_title)).setText(R.string.archive_title);

		// Replaces the default of 4 columns.
		columns = getResources().getInteger(R.integer.archive_columns);
		listView = (ListView) findViewById(R.id.archive_list);

		titleText = getString(R.string.archive_item_title);
		subtitleText = getString(R.string.archive_item_subtitle);
		emptyText = getString(R.string.archive_empty);

		/* Views */
		progressView = findViewById(R.id.progress_view);
		// The progress view starts visible; the controller receives it along with the content and
		// error views.
		progressView.setVisibility(View.VISIBLE);
		contentView = findViewById(R.id.content_view);
		errorView = findViewById(R.id.error_view);

		View[] normalViews = new View[] { errorView, contentView };
		View[] selectionViews = new View[] { progressView };

		/* Waiting Dialog */
		selectionProgressDialog = new ProgressDialog(this);
		selectionProgressDialog.setIndeterminate(true);
		// Not cancelable, so only code dismisses it, and each dismissal triggers onDismiss and a
		// reload.
		selectionProgressDialog.setCancelable(false);
		selectionProgressDialog.setMessage(getText(R.string.selection_progress));
		selectionProgressDialog.setOnDismissListener(this);

		viewController = new SelectionModeController(this, progressView, contentView, errorView, normalViews, selectionViews, getText(R.string.archive_selection),
				selectionProgressDialog);
		// Must come after listView is assigned above, since reloadItems sets its adapter.
		reloadItems();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Rebuilds the rows whenever a dialog with this listener is dismissed, such as
		// selectionProgressDialog.
		reloadItems();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Same branching as itemClicked, but without forcing the cell to rebind and redraw.
		IssueViewHolder holder = (IssueViewHolder) view.getTag();

		if (viewController.isSelectionMode()) {
			viewController.toggleSelection(holder.issue);
		} else {
			if (holder.downloadRequest.getStatus() == 0) {
				App.getInstance().downloadIssue(holder.issue);
			} else if (holder.downloadRequest.getStatus() == 3) {
				if (holder.issue.isChanged()) {
					// Force re-download
					App.getInstance().getStore().removeIssue(holder.issue);
					holder.downloadRequest.commit();
					App.getInstance().downloadIssue(holder.issue);
				} else {
					tryOpenIssue(holder.issue, 0, false);
				}
			}
		}
	}

}
