/*
 * Holds one bookmark row's thumbnail, check mark and date views and fills them from a CacheEntry.
 * bind passes the holder as the load callback, so a thumbnail that finishes later arrives through
 * onEntryLoaded, which applies it only while the holder is still bound to that same entry.
 */
package pl.selratec.fakt;

import android.graphics.Bitmap;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnomex.p4p.cache.CacheEntry;
import com.obnomex.p4p.cache.EntryCallback;

final class BookmarkViewHolder implements EntryCallback {
    BookmarkViewHolder(final BookmarksActivity activity, final View convertView) {
        super();
        thumbnailView = (ImageView)convertView.findViewById(ViewIds.thumbnail);
        checkBox = (ImageView)convertView.findViewById(ViewIds.checkMark);
        dateView = (TextView)convertView.findViewById(ViewIds.date);
        this.activity = activity;
    }

    final BookmarksActivity activity;

    CacheEntry bookmark;

    ImageView thumbnailView, checkBox;

    TextView dateView;

    @Override
    public final boolean onEntryLoaded(final CacheEntry entry) {
        // The identity comparison drops a late result for an entry this recycled row no longer
        // shows.
        if (bookmark == entry) {
            final Bitmap bitmap = bookmark.loadBitmap(null);
            if (bitmap != null) {
                thumbnailView.setImageBitmap(bitmap);
            }
            return true;
        } else {
            return false;
        }
    }

    final void bind(final CacheEntry bookmark) {
        this.bookmark = bookmark;
        thumbnailView.setImageBitmap(bookmark.loadBitmap(this));
        dateView.setText(DateUtils.getDayOfWeekString(bookmark.getDayOfWeek(), DateUtils.LENGTH_SHORT)
                + " " + activity.dateFormat.format(bookmark.getDate()));
        if (activity.viewController.isEditing()) {
            // In edit mode the check mark's enabled state shows whether the entry is selected.
            checkBox.setEnabled(activity.viewController.isSelected(this.bookmark));
            checkBox.setVisibility(View.VISIBLE);
        } else {
            checkBox.setVisibility(View.INVISIBLE);
        }
    }
}
