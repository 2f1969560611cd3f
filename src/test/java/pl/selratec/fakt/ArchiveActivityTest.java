/*
 * UI tests of the archive screen run on the Robolectric host that FaktHost sets up and tears down
 * around each test. Each test opens the home screen, clicks its archive button and takes the
 * ArchiveActivity that was started. It then reads rows through the list adapter and clicks issue
 * cells. Downloads finish later, so the tests wait with FaktHost.await until App.buildDownloadTask
 * reports status 3 for the issues involved.
 */
package pl.selratec.fakt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;

import com.obnomex.p4p.App;
import com.obnomex.p4p.cache2.MergedIssue;
import com.obnomex.util.TextFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ArchiveActivityTest {

    @Before
    public void setUp() throws Exception {
        FaktHost.setUp();
    }

    @After
    public void tearDown() {
        FaktHost.tearDown();
    }

    /**
     * Builds row 0 through the adapter with no recycled view and reads the RowViewHolder kept as
     * its tag.
     */
    private static RowViewHolder firstRow(ArchiveActivity archive) {
        View row = archive.listView.getAdapter().getView(0, null, archive.listView);
        return (RowViewHolder) row.getTag();
    }

    /** Archive: a month row of the readable issues with date and size; a tapped issue downloads. */
    @Test
    public void archiveShowsMonthRowAndDownloadsATappedIssue() throws Exception {
        MainActivity home = FaktHost.startHome();
        home.findViewById(R.id.archive_button).performClick();
        ArchiveActivity archive = FaktHost.next(home, ArchiveActivity.class);

        // The archive button is disabled on the archive screen itself.
        assertFalse(archive.findViewById(R.id.archive_button).isEnabled());
        // All the readable issues fall into a single month row.
        assertEquals(1, archive.listView.getAdapter().getCount());
        RowViewHolder row = firstRow(archive);
        assertEquals(archive.rows.get(0).title, row.titleText.getText().toString());
        final IssueViewHolder slot = row.holders.get(0);
        MergedIssue issue = slot.issue;
        // The expected text is built the same way the screen builds it: emptyText formatted with
        // the release date and the file size.
        assertEquals(String.format(archive.emptyText, ArchiveActivity.dateFormat.format(issue.getReleaseDate()),
                TextFormat.formatFileSize(issue.getPdfSize())), slot.sizeText.getText().toString());
        assertEquals(View.VISIBLE, slot.readContainer.getVisibility());

        slot.itemView.performClick();
        // Tapping the cell starts that issue's download, and status 3 is the end state that
        // DownloadTaskTest also reaches after a complete download.
        FaktHost.await(() -> App.buildDownloadTask(slot.issue).getStatus() == 3);
    }

    /** Selection: two issues are marked and, after the confirmation, downloaded. */
    @Test
    public void selectedIssuesDownloadAfterConfirmation() throws Exception {
        MainActivity home = FaktHost.startHome();
        home.findViewById(R.id.archive_button).performClick();
        ArchiveActivity archive = FaktHost.next(home, ArchiveActivity.class);

        // A click on progressView enters selection mode, and errorView shows but stays disabled
        // until an issue is selected.
        archive.progressView.performClick();
        assertTrue(archive.viewController.isSelectionMode());
        assertEquals(View.VISIBLE, archive.errorView.getVisibility());
        assertFalse(archive.errorView.isEnabled());
        RowViewHolder row = firstRow(archive);
        final MergedIssue first = row.holders.get(1).issue;
        final MergedIssue second = row.holders.get(2).issue;
        // The issues in cells 1 and 2 are marked.
        row.holders.get(1).itemView.performClick();
        row.holders.get(2).itemView.performClick();
        assertTrue(archive.viewController.isSelected(first));
        assertTrue(archive.errorView.isEnabled());

        archive.errorView.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        FaktHost.run(100);

        // Confirming ends selection mode, and both marked issues must then finish downloading.
        assertFalse(archive.viewController.isSelectionMode());
        FaktHost.await(() -> App.buildDownloadTask(first).getStatus() == 3 && App.buildDownloadTask(second).getStatus() == 3);
    }
}
