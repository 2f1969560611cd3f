/*
 * Supplies rows for the page index list from the activity's items array, reusing row views through
 * IndexItemViewHolder.
 */
package com.obnomex.pdf;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obnomex.resources.ResourceLayouts;

public final class PdfIndexAdapter extends BaseAdapter {
	
	final PdfIndexActivity activity; 
	
	protected PdfIndexAdapter(final PdfIndexActivity activity) {
		super();
	
		this.activity = activity; 
	}
	
	@Override 
	public final int getCount() {
		return activity.items.length;
	}

	@Override 
	public final Object getItem(final int position) {
		// No item objects or stable ids are offered; rows are driven by position only.
		return null;
	}

	@Override 
	public final long getItemId(final int position) {
		return 0;
	}

	@Override 
	public final View getView(final int position, View convertView, final ViewGroup parent) {

		// A new row gets its holder once, stored as the view tag; recycled rows reuse it and are
		// rebound below.
		if (convertView == null) {
			final LayoutInflater inflater = LayoutInflater.from(activity.getBaseContext());
			// Passing false leaves attaching the row to the list itself.
			convertView = inflater.inflate(ResourceLayouts.indexItem, parent, false);
			
			final IndexItemViewHolder holder = new IndexItemViewHolder(activity, convertView);
			convertView.setTag(holder);
		}

		final IndexItemViewHolder holder = (IndexItemViewHolder) convertView.getTag();
		holder.bind(activity.items[position], position);

		return convertView;
	}
}
