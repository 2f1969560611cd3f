/*
 * Backs the page list of the overlay activity. The constructor turns the page properties into one
 * PageItem per entry, numbering titles so that a single page takes one number and any other entry
 * takes a range of two. getView reuses row views through a ViewHolder tag, shows the page
 * thumbnail from DocOverlayService in one of two image views, and shows the bookmark marker for
 * bookmarked positions.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnomex.doc.engine.DocOverlayService;
import com.obnomex.doc.engine.PageProps;

import java.util.Vector;

final class PageListAdapter extends BaseAdapter {
	final PDFOverlayActivity activity;

	private Vector<PageItem> items = new Vector<PageItem>();

	PageListAdapter(PDFOverlayActivity activity, PageProps[] props) {
		super();
		this.activity = activity;
		// Running display number, separate from the array index, because some entries use up two
		// numbers.
		int iPage = 1;

		for (int i = 0; i < props.length; i++) {
			PageItem item = new PageItem(activity);
			item.pageIdx = i;
			item.startPage = i + 1;
			// Pages that report media count as single pages. For example, hasMedia of true, false,
			// true gives the titles for 1, for 2 to 3, and for 4.
			item.isSinglePage = props[i].hasMedia();
			if (item.isSinglePage) {
				item.title = String.format(activity.pageFormat, iPage);
				iPage++;
			} else {
				item.title = String.format(activity.pageRangeFormat, iPage, iPage + 1);
				iPage += 2;
			}
			items.add(item);
		}
	}

	@Override
	public final int getCount() {
		return items.size();
	}

	@Override
	public final Object getItem(int arg0) {
		// Returns no item object; callers work with the position, which getItemId returns
		// unchanged.
		return null;
	}

	@Override
	public final long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup vgg) {
		// Only a freshly inflated row gets a holder; a recycled row already carries one in its
		// tag, so findViewById runs once per row view.
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(
					activity.menuRes, vgg, false);
			ViewHolder holder = new ViewHolder(activity);
			holder.titleView = (TextView) convertView
					.findViewById(activity.toolbarRes);
			holder.image = (ImageView) convertView
					.findViewById(activity.dividerRes);
			holder.badge = (ImageView) convertView
					.findViewById(activity.counterRes);
			holder.container = (View) convertView
					.findViewById(activity.spinnerRes);

			convertView.setTag(holder);
		}

		ViewHolder holder = (ViewHolder) convertView.getTag();
		PageItem pageItem = items.get(position);
		holder.titleView.setText(pageItem.title);

		if (pageItem.isSinglePage) {
			holder.badge.setVisibility(View.GONE);
			holder.image.setVisibility(View.VISIBLE);
			// When the service is missing, the image is cleared so a recycled row does not keep a
			// thumbnail from another page.
			DocOverlayService overlayService = DocOverlayService.getInstance();
			if (overlayService != null) {
				Bitmap thumb = overlayService.getThumbnail(pageItem.pageIdx);
				holder.image.setImageBitmap(thumb);
			} else {
				holder.image.setImageBitmap(null);
			}
		} else {
			holder.badge.setVisibility(View.VISIBLE);
			DocOverlayService overlayService = DocOverlayService.getInstance();
			if (overlayService != null) {
				Bitmap thumb = overlayService.getThumbnail(pageItem.pageIdx);
				holder.badge.setImageBitmap(thumb);
			} else {
				holder.badge.setImageBitmap(null);
			}
			// Invisible rather than gone, so the image still takes its layout space beside the
			// badge.
			holder.image.setVisibility(View.INVISIBLE);
		}

		// Checked by position, which matches pageIdx because the constructor adds items in page
		// order.
		if (activity.getBookmarks().hasId(
				position)) {
			holder.container.setVisibility(View.VISIBLE);
		} else {
			holder.container.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

}
