/*
 * Binds one archive issue to a slot view and keeps it current. bind loads the cover image, then
 * shows one of three visibility states chosen from the download entry's status, plus the selection
 * badge while in selection mode. Download progress and error callbacks are posted to the UI thread
 * as ProgressUpdater or DownloadStateUpdater. Those updaters, like onImageLoaded, compare the
 * request they carry with the one stored here, so a recycled holder ignores work for an issue it
 * no longer shows.
 */
package pl.selratec.fakt;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.cache2.MergedIssue;
import com.obnomex.util.TextFormat;
import com.obnomex.util.download.cache.CacheEntry;
import com.obnomex.util.download.cache.DownloadScheduler;
import com.obnomex.util.download.cache.ProgressListener;
import com.obnomex.util.image.ImageCallback;
import com.obnomex.util.image.ImageLoader;
import com.obnomex.util.image.ImageRequest;

final class IssueViewHolder implements ProgressListener, ImageCallback {
    MergedIssue issue;
    View itemView;
    final ArchiveActivity activity;
    ImageView coverImage;
    ImageRequest imageRequest;
    View statusView;
    ImageView badgeImage;
    TextView dateText;
    ProgressBar progressBar;
    View downloadContainer;
    /**
     * The entry for the issue currently bound. The runnables compare a download's entry against it
     * by identity.
     */
    CacheEntry downloadRequest;
    View readContainer;
    View ownedView;
    TextView sizeText;

    IssueViewHolder(ArchiveActivity activity, View view) {
        this.activity = activity;
        itemView = view;
        coverImage = (ImageView) itemView.findViewById(ViewIds.cover_image);
        badgeImage = (ImageView) itemView.findViewById(ViewIds.badge_image);
        dateText = (TextView) itemView.findViewById(ViewIds.date_text);
        sizeText = (TextView) itemView.findViewById(ViewIds.size_text);
        downloadContainer = itemView.findViewById(ViewIds.download_container);
        readContainer = itemView.findViewById(ViewIds.read_container);
        statusView = itemView.findViewById(ViewIds.status_view);
        ownedView = itemView.findViewById(ViewIds.owned_view);
        progressBar = (ProgressBar) itemView.findViewById(ViewIds.progress_bar);
    }

    void bind(MergedIssue anIssue) {
        issue = anIssue;
        // activity.emptyText is used as a format string with two arguments: the formatted release
        // date and the PDF file size.
        sizeText.setText(String.format(activity.emptyText, ArchiveActivity.dateFormat.format(issue.getReleaseDate()), TextFormat.formatFileSize(anIssue.getPdfSize())));
        // The request is kept so that onImageLoaded can ignore images for an issue this holder no
        // longer shows.
        imageRequest = ImageLoader.getInstance().load(issue.getDownloadUrl(false), Long.toString(issue.getPdfUpdate().getTime()), this);
        // A null bitmap clears the cover left by the previous issue in a recycled slot.
        // onImageLoaded fills it in later.
        Bitmap bitmap = imageRequest.getBitmap();
        if (bitmap == null) {
            coverImage.setImageBitmap(null);
        } else {
            coverImage.setImageBitmap(bitmap);
        }
        downloadRequest = App.getInstance().buildDownloadTask(issue);
        // Reset on every bind, because only one branch below shows it and a recycled slot may
        // still have it visible.
        ownedView.setVisibility(View.INVISIBLE);
        switch (downloadRequest.getStatus()) {
            case 0:
                dateText.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                readContainer.setVisibility(View.VISIBLE);
                statusView.setVisibility(View.VISIBLE);
                downloadContainer.setVisibility(View.VISIBLE);
                // In selection mode the badge is shown and enabled only for selected issues. The
                // return skips the step that hides the badge.
                if (activity.viewController.isSelectionMode()) {
                    badgeImage.setVisibility(View.VISIBLE);
                    badgeImage.setEnabled(activity.viewController.isSelected( issue));
                    return;
                }
                badgeImage.setVisibility(View.INVISIBLE);
                break;
            case 1:
            case 2:
                // The holder registers for progress on the task here, and then shows the progress
                // text and bar in place of the read controls.
                DownloadScheduler task = downloadRequest.getTask(true);
                task.addListener(this);
                readContainer.setVisibility(View.INVISIBLE);
                statusView.setVisibility(View.INVISIBLE);
                // The progress text uses a scale of 1000, the same scale as ProgressUpdater and
                // the progress bar's max.
                dateText.setText(TextFormat.formatProgress(task.getProgress(), 1000));
                dateText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                downloadContainer.setVisibility(View.VISIBLE);
                if (activity.viewController.isSelectionMode()) {
                    badgeImage.setVisibility(View.VISIBLE);
                    badgeImage.setEnabled(activity.viewController.isSelected( issue));
                    return;
                }
                badgeImage.setVisibility(View.INVISIBLE);
                break;
            case 3:
                dateText.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                // For a changed issue, the owned view is shown in the download container.
                // Otherwise the whole container is hidden.
                if (issue.isChanged()) {
                    readContainer.setVisibility(View.INVISIBLE);
                    statusView.setVisibility(View.INVISIBLE);
                    ownedView.setVisibility(View.VISIBLE);
                    downloadContainer.setVisibility(View.VISIBLE);
                } else {
                    downloadContainer.setVisibility(View.INVISIBLE);
                }
                if (activity.viewController.isSelectionMode()) {
                    badgeImage.setVisibility(View.VISIBLE);
                    badgeImage.setEnabled(activity.viewController.isSelected( issue));
                    return;
                }
                badgeImage.setVisibility(View.INVISIBLE);
                break;
            // Any other status leaves the date, progress, read and badge views as the previous
            // bind left them.
            default:
        }
    }

    @Override
    public void onError(DownloadScheduler download) {
        // Listener callbacks arrive on the scheduler's thread, and views may only be changed on
        // the UI thread.
        activity.runOnUiThread(new DownloadStateUpdater(this, download));
    }

    @Override
    public void onProgress(DownloadScheduler download, int current, int max) {
        // The runnable is given 1000 as its maximum. The bar itself is read from
        // download.getProgress() when it runs.
        activity.runOnUiThread(new ProgressUpdater(this, download, current, 1000));
    }

    void setVisible(boolean state) {
        // INVISIBLE rather than GONE keeps the empty slot's space, so short rows keep their column
        // widths.
        itemView.setVisibility(state ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public boolean onImageLoaded(ImageRequest request) {
        // The request is compared by identity, and a stale request returns false.
        if (imageRequest != request) {
            return false;
        }
        Bitmap bitmap = imageRequest.getBitmap();
        if (bitmap != null) {
            coverImage.setImageBitmap(bitmap);
        }
        return true;
    }
}
