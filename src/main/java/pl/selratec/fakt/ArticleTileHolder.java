/*
 * Holds one of the seven issue tiles on the main screen. bind starts the tile image load and shows
 * the release date formatted with the activity's headerFormat. select makes this holder the
 * activity's selectedTile, re-enables the previously selected tile's view, disables its own view,
 * and asks the activity to show the cover for this issue. When the tile image arrives while this
 * tile is selected, it is copied to the cover only if the cover's own image is still missing.
 */
package pl.selratec.fakt;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnomex.p4p.cache2.Issue;
import com.obnomex.util.image.ImageCallback;
import com.obnomex.util.image.ImageLoader;
import com.obnomex.util.image.ImageRequest;

final class ArticleTileHolder implements ImageCallback {
    View view;
    ImageView imageView;
    TextView titleView;

    ImageRequest imageRequest;

    final MainActivity activity;

    Issue article;

    public ArticleTileHolder(MainActivity act, View target) {
        this.activity = act;
        this.view = target;
        this.imageView = (ImageView) target.findViewById(ViewIdHolder.tileImage);
        this.titleView = (TextView) target.findViewById(ViewIdHolder.tileTitle);
    }

    public final void select() {
        // selectedTile is null before the first selection, so there is nothing to re-enable yet.
        if (activity.selectedTile != null) {
            activity.selectedTile.view.setEnabled(true);
        }
        activity.selectedTile = ArticleTileHolder.this;
        ArticleTileHolder.this.view.setEnabled(false);
        activity.showCover(ArticleTileHolder.this);
    }

    public final void bind(Issue article) {
        this.article = article;
        imageRequest = ImageLoader.getInstance()
                .load(this.article.getDownloadUrl(false), this.article.getVersion(), this);
        this.imageView.setImageBitmap(imageRequest.getBitmap());
        final String dateStr = activity.headerFormat.format(this.article.getReleaseDate());
        titleView.setText(dateStr);
    }

    @Override
    public final boolean onImageLoaded(ImageRequest paramMypaperRequest) {
        imageView.setImageBitmap(paramMypaperRequest.getBitmap());
        final ArticleTileHolder holder = this;
        if (holder == activity.selectedTile) {
            final ArticleCoverHolder coverHolder =
                    (ArticleCoverHolder) activity.coverView.getTag();
            final Bitmap bitmap = paramMypaperRequest.getBitmap();

            // This guard keeps the cover's own image, once loaded, from being replaced by the tile
            // image.
            if (coverHolder.imageRequest.getBitmap() == null) {
                coverHolder.coverImage.setImageBitmap(bitmap);
            }
        }
        // Always reports the image as handled, unlike the cover holder, which checks the request
        // identity.
        return (true);
    }
}
