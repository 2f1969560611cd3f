/*
 * Feeds the bookmarks grid from a list of cache entries, one cell per entry in list order. getView
 * inflates a cell only when no recycled view is offered, then rebinds that cell's holder to the
 * entry at the asked position.
 */
package com.obnomex.pdftest;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obnomex.p4p.cache.CacheEntry;
import com.obnomex.resources.ResourceLayouts;

import java.util.List;

/**
 * One grid cell per bookmark. Cells are reused, and each carries its BookmarkItemHolder as its
 * tag.
 */
final class BookmarkGridAdapter extends BaseAdapter {

	final PdfTestBookmarksFragment fragment;
	private final List<CacheEntry> bookmarks;

	BookmarkGridAdapter( PdfTestBookmarksFragment fragment, List<CacheEntry> bookmarks ) {
		this.fragment = fragment;
		this.bookmarks = bookmarks;
	}

	@Override
	public final int getCount() {
		return bookmarks.size();
	}

	@Override
	public final Object getItem( int position ) {
		return bookmarks.get( position );
	}

	@Override
	public final long getItemId( int position ) {
		// The id is just the position, so an entry's id changes whenever entries before it are
		// added or removed.
		return position;
	}

	@Override
	public final View getView( int position, View convertView, ViewGroup parent ) {
		if ( convertView == null ) {
			// Inflated without attaching, because the grid adds the returned view to itself.
			convertView = LayoutInflater.from( parent.getContext() ).inflate( ResourceLayouts.bookmarkItem,
					parent, false );
			convertView.setTag( new BookmarkItemHolder( fragment, convertView ) );
		}
		( (BookmarkItemHolder) convertView.getTag() ).bind( bookmarks.get( position ) );
		return convertView;
	}
}
