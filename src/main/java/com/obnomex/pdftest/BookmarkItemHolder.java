package com.obnomex.pdftest;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnomex.p4p.cache.CacheEntry;
import com.obnomex.p4p.cache.EntryCallback;
import com.obnomex.resources.ResourceIds;

/**
 * One cell of the bookmark grid: the bookmark and the views that show it. It is also the load
 * callback of the thumbnail, so a thumbnail that arrives later still reaches its cell.
 */
final class BookmarkItemHolder implements EntryCallback {

	final PdfTestBookmarksFragment fragment;
	CacheEntry bookmark;
	ImageView thumbnailView;
	TextView textView;
	ImageView badgeView;

	BookmarkItemHolder( PdfTestBookmarksFragment fragment, View view ) {
		this.fragment = fragment;
		thumbnailView = (ImageView) view.findViewById( ResourceIds.bookmarkThumb );
		textView = (TextView) view.findViewById( ResourceIds.bookmarkText );
		badgeView = (ImageView) view.findViewById( ResourceIds.bookmarkBadge );
	}

	final void bind( CacheEntry aBookmark ) {
		bookmark = aBookmark;
		thumbnailView.setImageBitmap( bookmark.loadBitmap( this ) );
		textView.setText( bookmark.getPageLabel() + "\n"
				+ fragment.dateFormat.format( bookmark.getDate() ) );
		// In selection mode the badge shows whether the bookmark is selected.
		if ( fragment.loadingController.isSelecting() ) {
			badgeView.setEnabled( fragment.loadingController.isSelected( bookmark ) );
			badgeView.setVisibility( View.VISIBLE );
		} else {
			badgeView.setVisibility( View.INVISIBLE );
		}
	}

	@Override
	public final boolean onEntryLoaded( CacheEntry entry ) {
		// The cell may show another bookmark by now.
		if ( entry != bookmark ) {
			return false;
		}
		Bitmap bitmap = bookmark.loadBitmap( null );
		if ( bitmap != null ) {
			thumbnailView.setImageBitmap( bitmap );
		}
		return true;
	}
}
