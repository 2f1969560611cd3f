/*
 * Rebuilds the bookmarks grid when the timeline section changes. Each change wraps the bookmark
 * adapter's current items in a new BookmarkListAdapter, stores it in the activity's helper field
 * and sets it on the grid.
 */
package pl.selratec.fakt;

import com.obnomex.p4p.cache.CacheEntry;
import com.obnomex.util.timeline.Section;
import com.obnomex.util.timeline.Timeline;

final class BookmarksSortCallback extends SectionedListAdapter<CacheEntry> {
    final BookmarksActivity activity;

    BookmarksSortCallback(BookmarksActivity activity, Timeline timeline) {
        super(timeline);
        this.activity = activity;
    }

    @Override
    public void onSectionChanged(Section section) {
        switch ( section.getGranularity()) {
            case ALL:
                break;
            case YEAR_MONTH:
                break;
            case YEAR:
                break;
        }
        // A fresh adapter is built on each change, so the grid shows currentItems() as they stand
        // at this call.
        activity.helper = new BookmarkListAdapter(activity, activity.bookmarkAdapter.currentItems());
        activity.gridView.setAdapter(activity.helper);
    }
}
