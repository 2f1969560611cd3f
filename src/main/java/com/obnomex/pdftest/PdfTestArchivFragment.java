/*
 * Shows the session's issues in a grid. A tap on a status-0 item downloads it; a tap on a status-3
 * item opens it, or removes and downloads it again when it has changed. A long press on a status-3
 * item shows a zoom dialog whose listeners write selectedItem and the two checked flags on this
 * fragment, and ArchivOpenListener reads them when Open is pressed. onResume starts app
 * initialization with this fragment as callback, and onResult then either shows a dialog or
 * reloads the grid.
 */
package com.obnomex.pdftest;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.InitResult;
import com.obnomex.p4p.ItemCallback;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.cache2.Issue;
import com.obnomex.p4p.cache2.AppConfig;
import com.obnomex.p4p.cache2.MergedIssue;
import com.obnomex.resources.ResourceIds;
import com.obnomex.resources.ResourceLayouts;
import com.obnomex.resources.ResourceStrings;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class PdfTestArchivFragment extends Fragment implements DialogInterface.OnDismissListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ItemCallback {

	static DateFormat dateFormat = new SimpleDateFormat( "dd.MM.yyyy" );

	/**
	 * Set in onCreateView to a two-argument pattern; for example, "3" and "40" format as "3 / 40".
	 */
	String pageCountFormat = null;
	GridView gridView;
	View topPanel;
	View middlePanel;
	View bottomPanel;
	ArchivSelectionController gridController;
	ArchivGridAdapter adapter;
	ProgressDialog progressDialog;
	/**
	 * Set on long press, starting from the publication's defaults; the zoom dialog changes the
	 * flags.
	 */
	Issue selectedItem = null;
	boolean portraitZoomChecked;
	boolean landscapeZoomChecked;

	List<MergedIssue> items;

	DialogInterface.OnClickListener openClickListener = new ArchivOpenListener( this );
	DialogInterface.OnMultiChoiceClickListener zoomChoiceListener = new ZoomChoiceListener( this );

	/**
	 * Filters the session's items through the store using the app cache, then attaches a new
	 * adapter; gridView must already exist, so this runs only after onCreateView.
	 */
	private void reloadItems() {
		items = App.getInstance().getStore().filterIssues( App.getInstance().getSession().getItems(),
				false, App.getInstance().getCache() );
		adapter = new ArchivGridAdapter( this, items );
		gridView.setAdapter( adapter );
	}

	@Override
	public final void onResume() {
		super.onResume();
		// The app is pointed at this activity before initialize runs; when initialize returns
		// true, the filter cache is cleared and progress is shown until onResult hides it.
		App.getInstance().setActivity( (P4PActivity) getActivity() );
		if ( App.getInstance().initialize( this ) ) {
			if ( App.getInstance().getStore() != null ) {
				App.getInstance().getStore().clearFilterCache();
			}
			( (PdfTestActivity) getActivity() ).showProgress();
		}
	}

	@Override
	public final View onCreateView( LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState ) {
		View contentView = inflater.inflate( ResourceLayouts.archivFragment, container, false );
		pageCountFormat = "%1$s / %2$s";
		gridView = (GridView) contentView.findViewById( ResourceIds.grid );
		gridView.setOnItemClickListener( this );
		gridView.setOnItemLongClickListener( this );

		topPanel = contentView.findViewById( ResourceIds.topPanel );
		middlePanel = contentView.findViewById( ResourceIds.middlePanel );
		bottomPanel = contentView.findViewById( ResourceIds.bottomPanel );

		View[] clickables = new View[] { bottomPanel, middlePanel };
		View[] stoppables = new View[] { topPanel };
		progressDialog = new ProgressDialog( getActivity() );
		progressDialog.setIndeterminate( true );
		progressDialog.setCancelable( false );
		progressDialog.setMessage( getText( ResourceStrings.processing ) );
		// The processing dialog cannot be cancelled, and dismissing it calls onDismiss, which
		// reloads the grid.
		progressDialog.setOnDismissListener( this );

		// The bottom and middle panels are passed as clickable and the top panel as stoppable.
		gridController = new ArchivSelectionController( this, topPanel,
				middlePanel, bottomPanel, clickables, stoppables, getText( ResourceStrings.selectionInfo ),
				progressDialog );

		return contentView;
	}

	@Override
	public final void onActivityCreated( Bundle savedInstanceState ) {
		super.onActivityCreated( savedInstanceState );

		App.getInstance().initServices();
	}

	@Override
	public final void onResult( InitResult result ) {
		( (PdfTestActivity) getActivity() ).hideProgress();

		// Status 100 shows the update text with the store link, -1 shows a connection error and
		// -1000 shows access denied; any other status reloads the grid.
		if ( result.getStatus() == 100 ) {
			AppConfig config = result.getMainJson();
			( (PdfTestActivity) getActivity() ).showMessageDialog( null, config.getUpdateText(),
					config.getAndroidStoreLink() );
		} else if ( result.getStatus() == -1 ) {
			AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
			builder.setMessage( getText( ResourceStrings.connectionError ).toString() );
			// Pressing the button and cancelling both finish the activity; the access-denied
			// dialog below does the same.
			builder.setNegativeButton( "Ok", new ArchivNegativeFinishListener( this ) );
			builder.setOnCancelListener( new ErrorCancelFinishListener( this ) );
			AlertDialog dlg = builder.create();
			dlg.show();
		} else if ( result.getStatus() == -1000 ) {
			AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
			builder.setMessage( ResourceStrings.accessDenied );
			builder.setNegativeButton( android.R.string.ok, new ForbiddenOkFinishListener( this ) );
			builder.setOnCancelListener( new ForbiddenCancelFinishListener( this ) );
			AlertDialog dlg = builder.create();
			dlg.show();
		} else {
			reloadItems();
		}
	}

	@Override
	public void onDismiss( DialogInterface dialog ) {
		reloadItems();
	}

	@Override
	public void onItemClick( AdapterView<?> gview, View view, int index, long id ) {
		ArchivItemHolder holder = (ArchivItemHolder) view.getTag();

		// In selection mode, only items with a non-zero status are toggled, and a tap never
		// downloads or opens.
		if ( gridController.isSelecting() ) {
			if ( holder.state.getStatus() != 0 ) {
				gridController.toggle( holder.issue );
			}
		} else {
			int curStatus = holder.state.getStatus();
			// Outside selection mode, a status-0 item logs its URL and starts a download; other
			// statuses apart from 3 do nothing.
			if ( curStatus == 0 ) {
				Log.i( "PDF_DOWNLOAD", holder.state.getUrl() );
				App.getInstance().downloadIssue( holder.issue );
			} else if ( curStatus == 3 ) {
				if ( holder.issue.isChanged() ) {
					App.getInstance().getStore()
							.removeIssue( holder.issue );

					// The stored copy is removed and the state committed before the new download
					// starts; an unchanged issue opens at page 0 with its publication's zoom
					// defaults.
					holder.state.commit();
					App.getInstance().downloadIssue( holder.issue );
				} else {
					( (PdfTestActivity) getActivity() ).openDocument( holder.issue, 0, false,
							holder.issue.getPublication().getProperties().isPdfPortraitZoom50(),
							holder.issue.getPublication().getProperties().isPdfLandscapeZoom50() );
				}

			}
		}
		// Runs after every tap, so each cell redraws with its new state.
		gridView.invalidateViews();
	}

	@Override
	public boolean onItemLongClick( AdapterView<?> gview, View view, int itemIndex, long id ) {
		// Returning false, while selecting or for items whose status is not 3, leaves the long
		// press unconsumed.
		if ( gridController.isSelecting() ) {
			return false;
		} else {
			ArchivItemHolder holder = (ArchivItemHolder) view.getTag();

			if ( holder.state.getStatus() == 3 ) {
				selectedItem = holder.issue;
				portraitZoomChecked = selectedItem.getPublication().getProperties().isPdfPortraitZoom50();
				landscapeZoomChecked = selectedItem.getPublication()
						.getProperties()
						.isPdfLandscapeZoom50();

				CharSequence[] zoomLabels =
						new CharSequence[] { "pdfPortrait50zoom", "pdfLandscape50zoom" };
				AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
				// The label order sets the indexes ZoomChoiceListener uses: 0 for portrait and 1
				// for landscape.
				builder.setMultiChoiceItems( zoomLabels, new boolean[] { portraitZoomChecked, landscapeZoomChecked },
						zoomChoiceListener );
				builder.setPositiveButton( "Open", openClickListener );
				builder.create().show();
				return true;
			} else {
				return false;
			}
		}
	}
}
