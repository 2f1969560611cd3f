/*
 * Home screen showing a large cover and seven issue tiles. onCreate creates one holder per view
 * and stores it in that view's tag, which the other methods read back. onResume starts App
 * initialization, which reports back through onResult. A normal result binds up to seven issues to
 * the tiles, selects a tile to refresh the cover, registers for push, shows greeting messages and
 * may set up the rating prompt. Clicking the cover opens, downloads or offers to buy the issue,
 * depending on cache access and download status. The tile holders update selectedTile in their
 * select method.
 */
package pl.selratec.fakt;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.InitResult;
import com.obnomex.p4p.ItemCallback;
import com.obnomex.p4p.cache.CacheManager;
import com.obnomex.p4p.cache2.Issue;
import com.obnomex.p4p.cache2.MergedIssue;
import com.obnomex.p4p.cache2.MessageManager;
import com.obnomex.pushlib.PushService;
import com.obnomex.uilib.AppRater;
import com.obnomex.uilib.HelpDialog;
import com.obnomex.util.download.cache.CacheEntry;
import com.obnomex.util.image.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MainActivity extends CBActivity implements ItemCallback {
    /**
     * Each tile view's tag holds its ArticleTileHolder and coverView's tag holds the
     * ArticleCoverHolder. These are set in onCreate, so later getTag casts go unchecked.
     */
    protected View tile1, tile2, tile3, tile4, tile5, tile6, tile7, coverView;
    TextView dateView;
    SimpleDateFormat dateFormat, headerFormat;
    protected boolean hasAccess = true;

    ArticleTileHolder selectedTile = null;

    private boolean hasPendingLoad = false;


    private void showTopArticles(List<Issue> result0) {

        // The count is capped at seven. Ten issues give subList(0, 7), while three issues bind
        // only tiles 1–3, and tiles 4–7 keep whatever was bound earlier.
        int maxCount = result0.size() > 7 ? 7 : result0.size();
        final List<Issue> newData = result0.subList(0, maxCount);

        //tile1
        final ArticleTileHolder holder1 = (ArticleTileHolder) tile1.getTag();
        if (newData.size() > 0) {
            holder1.bind(newData.get(0));
        }
        //tile2
        final ArticleTileHolder holder2 = (ArticleTileHolder) tile2.getTag();
        if (newData.size() > 1) {
            holder2.bind(newData.get(1));
        }
        //tile3
        final ArticleTileHolder holder3 = (ArticleTileHolder) tile3.getTag();
        if (newData.size() > 2) {
            holder3.bind(newData.get(2));
        }
        //tile4
        final ArticleTileHolder holder4 = (ArticleTileHolder) tile4.getTag();
        if (newData.size() > 3) {
            holder4.bind(newData.get(3));
        }
        //tile5
        final ArticleTileHolder holder5 = (ArticleTileHolder) tile5.getTag();
        if (newData.size() > 4) {
            holder5.bind(newData.get(4));
        }
        //tile6
        final ArticleTileHolder holder6 = (ArticleTileHolder) tile6.getTag();
        if (newData.size() > 5) {
            holder6.bind(newData.get(5));
        }
        //tile7
        final ArticleTileHolder holder7 = (ArticleTileHolder) tile7.getTag();
        if (newData.size() > 6) {
            holder7.bind(newData.get(6));
        }

        // The first time, tile1's click handler runs. Later calls select the current tile again,
        // which runs showCover so the cover follows the newly bound issue.
        if (selectedTile == null) {
            tile1.performClick();
        } else {
            selectedTile.select();
        }

        App app = App.getInstance();

        // Each merged issue returned as changed is removed from the store, has its download entry
        // committed and is downloaded again.
        List<MergedIssue> revoked = app.getStore().filterIssues(newData, false, app.getCache());

        for (MergedIssue revoke : revoked) {
            if (revoke.isChanged()) {
                app.getStore().removeIssue(revoke);
                CacheEntry entry = App.getInstance().buildDownloadTask(revoke);
                entry.commit();
                App.getInstance().downloadIssue(revoke);
            }
        }
    }

    @Override
    public final void onResult(InitResult result) {
        this.hideProgress();
        // Status 100 shows the update text with the store link. Status -1 shows an error dialog
        // with exit listeners, and -1000 shows a dialog that finishes the activity. Every other
        // status is handled as success.
        if (result.getStatus() == 100) {
            com.obnomex.p4p.cache2.AppConfig config = result.getMainJson();

            this.showMessageDialog(null, config.getUpdateText(), config.getAndroidStoreLink());
        } else if (result.getStatus() == -1) {
            //show dialog with exit button
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(this.getText(StringIdHolder.initError).toString())
                    .setNegativeButton("Ok", new MainExitClickListener(this))
                    .setOnCancelListener(new MainExitCancelListener(this));
            AlertDialog alert = builder.create();

            alert.show();
        } else if (result.getStatus() == -1000) {
            //show dialog with exit button
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(StringIdHolder.p4p_perpetual_error)
                    .setNegativeButton(StringIdHolder.p4p_ok, new FinishOkListener(this))
                    .setOnCancelListener(new FinishCancelListener(this));
            AlertDialog alert = builder.create();

            alert.show();
        } else {
            this.showTopArticles(result.getItems());

            CacheManager.getInstance().load();

            PushService.register(MainActivity.this);

            MessageManager mm = result.getMainJson().getHelloMessages();

            if (mm != null) {
                String normalMsg = null;
                // Each message is read and then dismissed. The dialog appears only when at least
                // one message exists.
                if (mm.hasNormalMessage()) {
                    normalMsg = MessageManager.getNormalMessage();
                    mm.dismissNormal();
                }

                String updateMsg = null;
                if (mm.hasUpdateMessage()) {
                    updateMsg = MessageManager.getUpdateMessage();
                    mm.dismissUpdate();
                }
                if (updateMsg != null ||
                        normalMsg != null) {
                    HelpDialog help = new HelpDialog(this, normalMsg, updateMsg, ScreenLayoutHolder.helloDialog);
                    help.show();

                }
            }

            if (result.getMainJson().getRatePopup()) {
                // 24 * 60 * 60 * 1000 * 10 = 864,000,000 milliseconds, or ten days, which still
                // fits in an int.
                AppRater.init(this, 5, 24 * 60 * 60 * 1000 * 10);
            }
        }
    }

    public final void showCover(ArticleTileHolder holder) {
        ArticleCoverHolder coverHolder = (ArticleCoverHolder) coverView.getTag();
        Issue article = holder.article;
        // The tile's bitmap is kept as a fallback while the cover image loads.
        Bitmap oldBitmap = holder.imageRequest.getBitmap();
        // The request is stored on the cover holder, so its onImageLoaded accepts only this load.
        coverHolder.imageRequest = ImageLoader.getInstance()
                .load(article.getDownloadUrl(true),
                        article.getVersion(), coverHolder);
        Bitmap bitmap = coverHolder.imageRequest.getBitmap();
        if (bitmap == null && oldBitmap != null) {
            bitmap = oldBitmap;
        }
        coverHolder.coverImage.setImageBitmap(bitmap);
        // bind runs after the image is set, so the progress overlay follows the new issue.
        coverHolder.bind(article);
    }

    public void onCoverClick(View root0) {
        final ArticleCoverHolder holder = (ArticleCoverHolder) root0.getTag();
        final Issue issue = holder.article;
        // No issue is shown on the cover before the tiles are loaded.
        if (issue == null) {
            return;
        }

        if (App.getInstance().getCache().accepts(issue)) {
            CacheEntry entry = App.getInstance().buildDownloadTask(issue);

            boolean hasIssue = App.getInstance().getStore().containsIssue(issue);
            // addIssue runs every time, but the store is saved only when the issue was not already
            // in it.
            App.getInstance().getStore().addIssue(issue, false);

            if (!hasIssue) {
                App.getInstance().getStore().save();
            }
            // Status 3 opens the issue. Any other status starts a download, and rebinding then
            // attaches the progress listener to the download that is now running.
            if (entry.getStatus() == 3) {
                MainActivity.this.tryOpenIssue(issue, 0, false);
            } else {
                boolean startedDownload = App.getInstance().downloadIssue(issue);

                if (startedDownload) {
                    // ensure that download callback are registered for issue
                    holder.bind(holder.article);
                }
            }
        } else {
            // Without access, the buy screen opens only when the first tile is selected; for any
            // other tile the click does nothing.
            if (selectedTile == tile1.getTag()) {
                startActivity(new Intent(this.getApplicationContext(), BuyActivity.class));
                this.overridePendingTransition(LayoutIdHolder.dialogLayoutId, 0);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().initServices();
        this.setContentView(ScreenLayoutHolder.main);

        this.disableView(ViewIdHolder.messageLayout, false);

        // setup main document view
        // ----------------------------------------
        //for date
        dateFormat = new SimpleDateFormat(", d MMMM");
        // headerFormat comes from a string resource and formats the tile titles in
        // ArticleTileHolder.bind.
        headerFormat = new SimpleDateFormat(getString(StringIdHolder.tileDateFormat));

        coverView = findViewById(ViewIdHolder.coverView);
        ArticleCoverHolder coverHolder = new ArticleCoverHolder(this, coverView);
        coverView.setTag(coverHolder);

        //setup tile 1 view------------------------------------------------------
        View container = findViewById(ViewIdHolder.tile1);
        // All seven containers use the same child id, so each tile view is looked up inside its
        // own container.
        tile1 = container.findViewById(ViewIdHolder.tile);
        ArticleTileHolder tileHolder0 = new ArticleTileHolder(this, tile1);
        tile1.setTag(tileHolder0);

        //setup tile 2 view------------------------------------------------------
        View container1 = findViewById(ViewIdHolder.tile2);
        tile2 = container1.findViewById(ViewIdHolder.tile);
        ArticleTileHolder tileHolder1 = new ArticleTileHolder(this, tile2);
        tile2.setTag(tileHolder1);

        //setup tile 3 view------------------------------------------------------
        View container2 = findViewById(ViewIdHolder.tile3);
        tile3 = container2.findViewById(ViewIdHolder.tile);
        ArticleTileHolder tileHolder2 = new ArticleTileHolder(this, tile3);
        tile3.setTag(tileHolder2);

        //setup tile 4 view------------------------------------------------------
        View container3 = findViewById(ViewIdHolder.tile4);
        tile4 = container3.findViewById(ViewIdHolder.tile);
        ArticleTileHolder tileHolder3 = new ArticleTileHolder(this, tile4);
        tile4.setTag(tileHolder3);

        //setup tile 5 view------------------------------------------------------
        View container4 = findViewById(ViewIdHolder.tile5);
        tile5 = container4.findViewById(ViewIdHolder.tile);
        ArticleTileHolder tileHolder4 = new ArticleTileHolder(this, tile5);
        tile5.setTag(tileHolder4);

        //setup tile 6 view------------------------------------------------------
        View container5 = findViewById(ViewIdHolder.tile6);
        tile6 = container5.findViewById(ViewIdHolder.tile);
        ArticleTileHolder tileHolder5 = new ArticleTileHolder(this, tile6);
        tile6.setTag(tileHolder5);

        //setup tile 7 view------------------------------------------------------
        View container6 = findViewById(ViewIdHolder.tile7);
        tile7 = container6.findViewById(ViewIdHolder.tile);
        ArticleTileHolder tileHolder6 = new ArticleTileHolder(this, tile7);
        tile7.setTag(tileHolder6);

        //setup Date
        dateView = (TextView) findViewById(ViewIdHolder.dateText);
    }

    @Override
    protected void onResume() {
        super.onResume();

        App.getInstance().registerCrashReporting(this);

        // perform initialization
        if (App.getInstance().initialize(this)) {
            this.hasAccess = true;
            showProgress();
        } else {
            this.hasAccess = false;
        }

        Calendar c = Calendar.getInstance();
        // The header shows the weekday name in upper case, followed by dateFormat's ", d MMMM" for
        // today.
        String dayName = DateUtils.getDayOfWeekString(c.get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_LONG);

        //set date
        dayName = dayName.toUpperCase();
        dateView.setText(dayName.concat(dateFormat.format(new Date())));
    }

    public void onTabClick(View root0) {
        final ArticleTileHolder holder = (ArticleTileHolder) root0.getTag();
        // Tiles beyond the loaded issues hold no issue and cannot be selected.
        if (holder.article == null) {
            return;
        }
        holder.select();
    }
}
