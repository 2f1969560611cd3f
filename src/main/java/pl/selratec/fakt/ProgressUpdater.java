/*
 * Applies one download progress update to an issue slot on the UI thread. It acts only if the
 * holder still shows the same download.
 */
package pl.selratec.fakt;

import android.view.View;

import com.obnomex.util.TextFormat;
import com.obnomex.util.download.cache.DownloadScheduler;

final class ProgressUpdater implements Runnable {
    final IssueViewHolder holder;
    private final DownloadScheduler download;
    private final int progress;
    private final int maxProgress;

    ProgressUpdater(IssueViewHolder holder, DownloadScheduler download, int current, int max) {
        this.holder = holder;
        this.download = download;
        progress = current;
        maxProgress = max;
    }

    @Override
    public void run() {
        // The check stops an update from a stale download from writing into a holder that has been
        // rebound to another issue.
        if (download.getEntry() != holder.downloadRequest) {
            return;
        }
        // Below the maximum, the progress text is updated. For example, with current 250 and max
        // 1000 it is formatted with formatProgress(250, 1000). At 1000 or more, the text is
        // hidden, and the download container is also hidden unless selection mode is on.
        if (progress < maxProgress) {
            holder.dateText.setText(TextFormat.formatProgress(progress, maxProgress));
            holder.dateText.invalidate();
        } else {
            holder.dateText.setVisibility(View.INVISIBLE);
            if (!holder.activity.viewController.isSelectionMode()) {
                holder.downloadContainer.setVisibility(View.INVISIBLE);
            }
            holder.downloadContainer.postInvalidate();
        }
        holder.progressBar.setMax(1000);
        // The bar's value comes from the scheduler at run time, not from the progress value
        // captured here.
        holder.progressBar.setProgress(download.getProgress());
        holder.progressBar.invalidate();
    }
}
