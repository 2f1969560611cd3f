/*
 * Feeds the archive grid from a list of issues. Position i shows issues.get(i) and has id i.
 * getView inflates a cell only when the grid offers none to reuse, and gives each new cell its own
 * holder. It then rebinds that holder to the issue at the position on every call.
 */
package com.obnomex.pdftest;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obnomex.p4p.cache2.MergedIssue;
import com.obnomex.resources.ResourceLayouts;

import java.util.List;

/**
 * One grid cell per issue. Cells are reused, and each carries its ArchivItemHolder as its tag.
 */
final class ArchivGridAdapter extends BaseAdapter {

	final PdfTestArchivFragment fragment;
	private final List<MergedIssue> issues;

	ArchivGridAdapter( PdfTestArchivFragment fragment, List<MergedIssue> issues ) {
		this.fragment = fragment;
		this.issues = issues;
	}

	@Override
	public final int getCount() {
		return issues.size();
	}

	@Override
	public final Object getItem( int position ) {
		return issues.get( position );
	}

	@Override
	public final long getItemId( int position ) {
		// Ids are plain positions, so they shift whenever the list changes.
		return position;
	}

	@Override
	public final View getView( int position, View convertView, ViewGroup parent ) {
		if ( convertView == null ) {
			convertView = LayoutInflater.from( parent.getContext() ).inflate( ResourceLayouts.archivItem,
					parent, false );
			// A reused cell keeps this holder, so bind must reset everything the cell shows.
			convertView.setTag( new ArchivItemHolder( fragment, convertView ) );
		}
		( (ArchivItemHolder) convertView.getTag() ).bind( issues.get( position ) );
		return convertView;
	}
}
