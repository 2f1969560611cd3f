/*
 * UI tests of the bookmarks screen on the FaktHost Robolectric host. setUp downloads the issue on
 * the home screen's first tile and waits for status 3. It then stores a 40×60 bitmap in
 * CacheManager under the issue's group, id, release time and page 2, and the grid lists this as
 * its only entry. One test opens the bookmark in the reader; the other deletes it through
 * selection mode and a confirmation dialog, then waits until both the cache and the grid are
 * empty.
 */
package pl.selratec.fakt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import com.obnomex.p4p.App;
import com.obnomex.p4p.cache.CacheManager;
import com.obnomex.p4p.cache2.Issue;
import com.obnomex.pdf.PdfReaderActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BookmarksActivityTest {
    private MainActivity home;
    private Issue issue;

    /** The home screen, its first issue downloaded, and a bookmark of its page 2 (as the reader saves one). */
    @Before
    public void setUp() throws Exception {
        FaktHost.setUp();
        home = FaktHost.startHome();
        // The issue comes from the tag of the home screen's first tile.
        issue = ((ArticleTileHolder) home.tile1.getTag()).article;
        App.getInstance().downloadIssue(issue);
        // The download must finish before the bookmark is stored.
        FaktHost.await(() -> App.buildDownloadTask(issue).getStatus() == 3);
        CacheManager.getInstance().put(Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888), issue.getGroupId(), issue.getId(),
                issue.getReleaseDate().getTime(), 2);
    }

    @After
    public void tearDown() {
        FaktHost.tearDown();
    }

    private BookmarksActivity openBookmarks() {
        home.findViewById(R.id.bookmarks_button).performClick();
        BookmarksActivity bookmarks = FaktHost.next(home, BookmarksActivity.class);
        // Exactly one cell is expected: the bookmark stored in setUp.
        assertEquals(1, bookmarks.gridView.getAdapter().getCount());
        return bookmarks;
    }

    /** Bookmarks: the saved page with its date; a tap opens its issue in the reader. */
    @Test
    public void bookmarkShowsItsDateAndOpensItsIssue() throws Exception {
        BookmarksActivity bookmarks = openBookmarks();
        View cell = bookmarks.gridView.getAdapter().getView(0, null, bookmarks.gridView);
        BookmarkViewHolder holder = (BookmarkViewHolder) cell.getTag();
        // The bookmark's row holds the issue id, and its page is the 2 stored in setUp.
        assertEquals(issue.getId(), holder.bookmark.getRow());
        assertEquals(2, holder.bookmark.getPage());
        // endsWith is used because the date text may carry a prefix before the formatted release
        // date.
        assertTrue(holder.dateView.getText().toString().endsWith(bookmarks.dateFormat.format(issue.getReleaseDate())));

        // Calls the grid's item-click handler directly, for position 0.
        bookmarks.onItemClick(bookmarks.gridView, cell, 0, 0);

        Intent reader = shadowOf(bookmarks).getNextStartedActivity();
        // The started activity must target the PDF reader.
        assertEquals(PdfReaderActivity.class.getName(), reader.getComponent().getClassName());
    }

    /** Selected bookmarks are deleted after the confirmation dialog, and the grid is reloaded. */
    @Test
    public void selectedBookmarkIsDeletedAfterConfirmation() throws Exception {
        final BookmarksActivity bookmarks = openBookmarks();
        // progressView turns on selection mode, so the following tap selects the cell instead of
        // opening it, which enables errorView.
        bookmarks.progressView.performClick();
        View cell = bookmarks.gridView.getAdapter().getView(0, null, bookmarks.gridView);
        bookmarks.onItemClick(bookmarks.gridView, cell, 0, 0);
        assertTrue(bookmarks.errorView.isEnabled());

        bookmarks.errorView.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(bookmarks.getString(R.string.bookmarks_selection), shadowOf(confirm).getMessage().toString());
        // The cache still holds the bookmark before confirming, so the deletion awaited below
        // comes from the confirm button.
        assertEquals(1, CacheManager.getInstance().getEntries().size());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Waits for both the removal from the cache and the grid's reload.
        FaktHost.await(() -> CacheManager.getInstance().getEntries().isEmpty()
                && bookmarks.gridView.getAdapter().getCount() == 0);
    }
}
