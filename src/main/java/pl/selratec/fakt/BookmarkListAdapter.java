/*
 * Supplies bookmark cache entries to an adapter view, inflating the bookmarkItem layout for rows
 * and binding each one through a BookmarkViewHolder kept in the view's tag. Position 0 always uses
 * one cached view, so no other position may reuse that view.
 */
package pl.selratec.fakt;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obnomex.p4p.cache.CacheEntry;

import java.util.List;

final class BookmarkListAdapter extends BaseAdapter {
    public BookmarkListAdapter(final BookmarksActivity activity, final List<CacheEntry> bookmarks) {
        super();
        this.activity = activity;
        this.bookmarks = bookmarks;
    }

    final BookmarksActivity activity;

    private List<CacheEntry> bookmarks;

    @Override
    public final int getCount() {
        return bookmarks.size();
    }

    @Override
    public final Object getItem(final int position) {
        return null;
    }

    @Override
    public final long getItemId(final int position) {
        return position;
    }

    // The first item keeps a dedicated view that is never recycled for other positions.
    private View firstView;

    @Override
    public final View getView(final int position, View convertView, final ViewGroup parent) {
        final BookmarkViewHolder holder;
        if (position == 0) {
            if (firstView == null) {
                firstView = LayoutInflater.from(activity).inflate(Layouts.bookmarkItem, parent, false);
                final BookmarkViewHolder firstHolder = new BookmarkViewHolder(activity, firstView);
                firstView.setTag(firstHolder);
            }
            convertView = firstView;
            holder = (BookmarkViewHolder)convertView.getTag();
        } else {
            // Inflate a fresh row when none is offered or the offered one is the reserved first
            // view; reusing firstView here would make position 0 and this row share one holder and
            // overwrite each other's binding.
            if (convertView == null || convertView == firstView) {
                convertView = LayoutInflater.from(activity).inflate(Layouts.bookmarkItem, parent, false);
                holder = new BookmarkViewHolder(activity, convertView);
                convertView.setTag(holder);
            } else {
                holder = (BookmarkViewHolder)convertView.getTag();
            }
        }
        // Binding replaces the holder's bookmark, so a late thumbnail for the entry it showed
        // before is ignored by onEntryLoaded.
        holder.bind(bookmarks.get(position));
        return convertView;
    }
}
