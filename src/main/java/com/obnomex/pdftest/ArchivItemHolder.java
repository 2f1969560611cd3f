package com.obnomex.pdftest;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.cache2.MergedIssue;
import com.obnomex.resources.ResourceIds;
import com.obnomex.resources.ResourceStrings;
import com.obnomex.util.TextFormat;
import com.obnomex.util.download.cache.CacheEntry;
import com.obnomex.util.download.cache.DownloadScheduler;
import com.obnomex.util.download.cache.ProgressListener;
import com.obnomex.util.image.ImageCallback;
import com.obnomex.util.image.ImageLoader;
import com.obnomex.util.image.ImageRequest;

/**
 * One cell of the archive grid: the issue, its download state and the views that show them. The
 * holder is kept in the cell's tag and rebound when the cell is reused.
 */
final class ArchivItemHolder implements ProgressListener, ImageCallback {

	final PdfTestArchivFragment fragment;
	MergedIssue issue;
	CacheEntry state;
	ImageRequest imageRequest;
	ImageView coverView;
	TextView titleView;
	TextView statusView;
	ImageView badgeView;

	ArchivItemHolder( PdfTestArchivFragment fragment, View view ) {
		this.fragment = fragment;
		coverView = (ImageView) view.findViewById( ResourceIds.archivCover );
		titleView = (TextView) view.findViewById( ResourceIds.archivTitle );
		statusView = (TextView) view.findViewById( ResourceIds.archivStatus );
		badgeView = (ImageView) view.findViewById( ResourceIds.archivBadge );
	}

	final void bind( MergedIssue anIssue ) {
		issue = anIssue;
		state = App.buildDownloadTask( issue );
		titleView.setText( issue.getPublication().getName() + "\n"
				+ PdfTestArchivFragment.dateFormat.format( issue.getReleaseDate() ) );
		imageRequest = ImageLoader.getInstance().load( issue.getDownloadUrl( false ),
				Long.toString( issue.getPdfUpdate().getTime() ), this );
		coverView.setImageBitmap( imageRequest.getBitmap() );
		showState();
		// In selection mode the badge shows whether the issue is selected.
		if ( fragment.gridController.isSelecting() ) {
			badgeView.setEnabled( fragment.gridController.isSelected( issue ) );
			badgeView.setVisibility( View.VISIBLE );
		} else {
			badgeView.setVisibility( View.INVISIBLE );
		}
	}

	/**
	 * Status 0 shows the size, 1 and 2 the progress (and listen for more), 3 that the issue can be
	 * read.
	 */
	private void showState() {
		String size = TextFormat.formatFileSize( issue.getPdfSize() );
		switch ( state.getStatus() ) {
			case 1:
			case 2:
				DownloadScheduler task = state.getTask( true );
				task.addListener( this );
				statusView.setText( String.format( fragment.pageCountFormat,
						TextFormat.formatProgress( task.getProgress(), 1000 ), size ) );
				break;
			case 3:
				statusView.setText( issue.isChanged() ? ResourceStrings.pdftestUpdate : ResourceStrings.pdftestRead );
				break;
			default:
				statusView.setText( size );
				break;
		}
	}

	@Override
	public final void onProgress( DownloadScheduler scheduler, int current, int max ) {
		// A download this holder no longer shows is ignored. At the end the whole grid is redrawn.
		if ( scheduler.getEntry() != state ) {
			return;
		}
		if ( state.getStatus() == 3 ) {
			fragment.gridView.invalidateViews();
		} else {
			statusView.setText( String.format( fragment.pageCountFormat,
					TextFormat.formatProgress( current, max ),
					TextFormat.formatFileSize( issue.getPdfSize() ) ) );
		}
	}

	@Override
	public final void onError( DownloadScheduler scheduler ) {
		fragment.gridView.invalidateViews();
	}

	@Override
	public final boolean onImageLoaded( ImageRequest request ) {
		// A late image for a request this holder no longer tracks is not drawn.
		if ( request != imageRequest ) {
			return false;
		}
		Bitmap bitmap = request.getBitmap();
		if ( bitmap != null ) {
			coverView.setImageBitmap( bitmap );
		}
		return true;
	}
}
