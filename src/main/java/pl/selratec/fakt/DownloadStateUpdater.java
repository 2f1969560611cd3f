/*
 * Restores an issue slot from its progress display to its read display, run on the UI thread after
 * a download error. It acts only if the holder still tracks the same download.
 */
package pl.selratec.fakt;

import android.view.View;

import com.obnomex.util.download.cache.DownloadScheduler;

final class DownloadStateUpdater implements Runnable {
    final IssueViewHolder holder;
    private final DownloadScheduler download;

    DownloadStateUpdater(IssueViewHolder holder, DownloadScheduler download) {
        this.holder = holder;
        this.download = download;
    }

    @Override
    public void run() {
        // The holder may have been rebound to another issue since the download began, and then its
        // downloadRequest is a different entry and nothing changes.
        if (download.getEntry() == holder.downloadRequest) {
            holder.dateText.setVisibility(View.INVISIBLE);
            holder.progressBar.setVisibility(View.INVISIBLE);
            holder.readContainer.setVisibility(View.VISIBLE);
            holder.statusView.setVisibility(View.VISIBLE);
        }
    }
}
