/*
 * Drives the large cover view on the main screen. MainActivity.showCover sets imageRequest and the
 * first bitmap, then calls bind, which attaches this holder as a progress listener to the issue's
 * download and shows or hides the progress overlay. Progress callbacks update a bar and a text on
 * a 0–1000 scale. They ignore schedulers whose entry is not the bound download, so events from a
 * previously shown issue leave the overlay alone. onImageLoaded accepts only the current request,
 * so a late image for an earlier cover cannot replace the newer one.
 */
package pl.selratec.fakt;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.cache2.Issue;
import com.obnomex.util.TextFormat;
import com.obnomex.util.download.cache.CacheEntry;
import com.obnomex.util.download.cache.DownloadScheduler;
import com.obnomex.util.download.cache.ProgressListener;
import com.obnomex.util.image.ImageCallback;
import com.obnomex.util.image.ImageRequest;

final class ArticleCoverHolder implements ProgressListener, ImageCallback {
    View view, progressContainer;
    ImageView coverImage;

    ImageRequest imageRequest;
    final MainActivity activity;
    Issue article;
    CacheEntry download;

    TextView progressText;
    ProgressBar progressBar;

    public ArticleCoverHolder(MainActivity act, View target) {
        this.activity = act;
        this.view = target;

        this.coverImage = (ImageView) target.findViewById(ViewIdHolder.coverImage);
        // progressContainer is looked up on the activity, while the other views are looked up
        // inside target.
        progressContainer = act.findViewById(ViewIdHolder.progressContainer);
        progressBar = (ProgressBar) target.findViewById(ViewIdHolder.progressBar);
        progressText = (TextView) target.findViewById(ViewIdHolder.progressText);

    }

    public final void bind(Issue newIssue) {
        this.article = newIssue;
        this.download = App.getInstance().buildDownloadTask(this.article);
        // Only statuses 1 and 2 attach a listener and show the overlay; any other status hides it.
        // Each such bind adds another listener, and the entry check in onProgress keeps listeners
        // for old entries from acting.
        if (download.getStatus() == 1 ||
                download.getStatus() == 2) {
            DownloadScheduler task = download.getTask(true);
            task.addListener(this);
            // Progress is shown against a maximum of 1000, so a task progress of 250 fills a
            // quarter of the bar.
            progressText.setText(TextFormat.formatProgress(task.getProgress(), 1000));
            progressBar.setMax(1000);
            progressBar.setProgress(task.getProgress());
            progressText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            progressContainer.setVisibility(View.VISIBLE);
        } else progressContainer.setVisibility(View.INVISIBLE);
    }

    @Override
    public final void onError(DownloadScheduler scheduler) {
        this.progressContainer.setVisibility(View.INVISIBLE);
        // onError runs invalidate directly, while onProgress uses postInvalidate, which may be
        // called from any thread.
        this.activity.coverView.invalidate();
    }

    @Override
    public final void onProgress(DownloadScheduler scheduler, int downloadedBytes, int totalKB) {
        if (scheduler.getEntry() == this.download) {
            // Values below 1000 keep the overlay visible with updated text. At 1000 or more the
            // overlay is hidden, but the bar below is still updated.
            if (downloadedBytes < 1000) {
                progressText.setText(TextFormat.formatProgress(downloadedBytes, 1000));
                progressText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                progressContainer.setVisibility(View.VISIBLE);
            } else {
                progressContainer.setVisibility(View.INVISIBLE);
            }
            progressBar.setMax(1000);
            progressBar.setProgress(scheduler.getProgress());
            this.activity.coverView.postInvalidate();
        }
    }

    @Override
    public final boolean onImageLoaded(ImageRequest myRequest) {
        // Returns false for any request other than the one stored last, so an old load is neither
        // shown nor reported as handled.
        if (myRequest == imageRequest) {
            coverImage.setImageBitmap(myRequest.getBitmap());
            return true;
        }
        return false;
    }
}
