package pl.selratec.fakt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.InitResult;
import com.obnomex.p4p.cache2.Issue;
import com.obnomex.pdf.PdfArticleViewActivity;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PageFragment;
import com.obnomex.resources.IdRes;
import com.obnomex.resources.ViewIds;
import com.obnomex.uilib.HelpDialog;

import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        FaktHost.setUp();
    }

    @After
    public void tearDown() {
        FaktHost.tearDown();
    }

    /**
     * Each tile view carries its ArticleTileHolder as its tag; the cast fails if a view has no
     * such tag.
     */
    private static ArticleTileHolder tile(android.view.View tile) {
        return (ArticleTileHolder) tile.getTag();
    }

    /** Start: the server's four issues on dated tiles, newest first and selected, and today's date. */
    @Test
    public void startShowsDatedIssueTilesTheSelectedCoverAndToday() throws Exception {
        MainActivity home = FaktHost.startHome();

        List<Issue> items = App.getInstance().getSession().getItems();
        assertEquals(4, items.size());
        android.view.View[] tiles = { home.tile1, home.tile2, home.tile3, home.tile4, home.tile5, home.tile6, home.tile7 };
        for (int i = 0; i < 4; i++) {
            assertSame(items.get(i), tile(tiles[i]).article);
            assertEquals(home.headerFormat.format(items.get(i).getReleaseDate()), tile(tiles[i]).titleView.getText().toString());
        }
        // Only the first two release dates are compared, which pins the newest issue at the head
        // of the list.
        assertTrue(items.get(0).getReleaseDate().after(items.get(1).getReleaseDate()));
        for (int i = 4; i < 7; i++) {
            assertNull(tile(tiles[i]).article);
        }
        // The selected tile is disabled, so a disabled tile1 means the newest issue is selected,
        // and the cover must show that same issue.
        assertFalse(home.tile1.isEnabled());
        assertSame(items.get(0), ((ArticleCoverHolder) home.coverView.getTag()).article);
        // Builds the expected prefix in the default locale: the long weekday name, upper-cased and
        // followed by a comma and a space.
        String today = DateUtils.getDayOfWeekString(Calendar.getInstance().get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_LONG).toUpperCase();
        assertTrue(home.dateView.getText().toString().startsWith(today + ", "));
    }

    /** A tile selects its issue for the cover; a tile without an issue does nothing. */
    @Test
    public void tileSelectsItsIssueAndEmptyTilesAreIgnored() throws Exception {
        MainActivity home = FaktHost.startHome();

        // Selecting tile3 disables it and enables tile1 again, and the cover switches to tile3's
        // issue.
        home.tile3.performClick();
        assertFalse(home.tile3.isEnabled());
        assertTrue(home.tile1.isEnabled());
        assertSame(tile(home.tile3).article, ((ArticleCoverHolder) home.coverView.getTag()).article);

        // tile6 has no issue (four issues, seven tiles), so the click must leave selectedTile and
        // the cover on tile3.
        home.tile6.performClick();
        assertSame(tile(home.tile3), home.selectedTile);
        assertSame(tile(home.tile3).article, ((ArticleCoverHolder) home.coverView.getTag()).article);
    }

    /** Cover tap on a readable issue downloads it with progress, and the next tap opens the reader. */
    @Test
    public void coverTapDownloadsThenOpensTheIssue() throws Exception {
        final MainActivity home = FaktHost.startHome();
        final ArticleCoverHolder cover = (ArticleCoverHolder) home.coverView.getTag();
        // The first sync's trial makes the cover issue readable, so the first tap downloads it
        // instead of leading to the buy screen.
        assertTrue(App.getInstance().getCache().accepts(cover.article));

        home.coverView.performClick();
        // Waits until the download task built for the cover issue reports status 3, then idles 200
        // ms more so the screen can react before the second tap.
        FaktHost.await(() -> App.buildDownloadTask(cover.article).getStatus() == 3);
        FaktHost.run(200);

        home.coverView.performClick();
        // Only the started Intent is checked here; the reader itself is not built.
        Intent reader = shadowOf(home).getNextStartedActivity();
        assertNotNull(reader);
        assertEquals(PdfReaderActivity.class.getName(), reader.getComponent().getClassName());
    }

    /**
     * A tap on the JSON article of today's issue (page 5) opens the article screen on the template
     * that the start fetched and unpacked, filled from the entry's content.
     */
    @Test
    public void jsonArticleOpensOnTheFetchedTemplate() throws Exception {
        final MainActivity home = FaktHost.startHome();
        final ArticleCoverHolder cover = (ArticleCoverHolder) home.coverView.getTag();
        home.coverView.performClick();
        FaktHost.await(() -> App.buildDownloadTask(cover.article).getStatus() == 3);
        FaktHost.run(200);
        home.coverView.performClick();
        // Same download-and-open steps as the previous test, but the reader is built from its
        // intent so that its pages can be driven.
        final PdfReaderActivity reader = FaktHost.next(home, PdfReaderActivity.class);
        // Waits until the reader reports six pages, then selects logical page 4 and idles so that
        // its fragment is created.
        FaktHost.await(() -> reader.getPageCount() == 6);
        reader.selectLogicalPage(new int[] { 4 }, false);
        FaktHost.run(200);
        View page = null;
        // Finds the pdfView of the fragment showing the current page; if none matches, page stays
        // null and the draw below throws.
        for (Fragment f : reader.getSupportFragmentManager().getFragments()) {
            if (f instanceof PageFragment && ((PageFragment) f).getPage() == reader.getCurrentPage()) {
                page = f.getView().findViewById(ViewIds.pdfView);
            }
        }
        // The page is drawn once into a throwaway bitmap of its own size before it receives the
        // tap.
        page.draw(new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888)));
        long t = SystemClock.uptimeMillis();
        // A down and an up at the page centre, 50 ms apart, form the tap; the 500 ms run gives the
        // view time to start the article screen.
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, page.getWidth() / 2f, page.getHeight() / 2f, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, page.getWidth() / 2f, page.getHeight() / 2f, 0));
        FaktHost.run(500);

        PdfArticleViewActivity articles = FaktHost.next(reader, PdfArticleViewActivity.class);
        FaktHost.run(200);
        // The article pager's first child is the WebView of the tapped article, and the HTML it
        // last loaded must contain the heading from the entry's content.
        WebView web = (WebView) ((ViewGroup) articles.findViewById(IdRes.articlePager)).getChildAt(0);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h1>Storm over the coast</h1>"));
    }

    /** Cover tap on an issue that the user may not read leads to the buy screen. */
    @Test
    public void coverTapOnALockedIssueOpensTheBuyScreen() throws Exception {
        MainActivity home = FaktHost.startHome();
        // With subscriptions, used dates and one-time purchases cleared, the cache must no longer
        // accept the newest issue, which the cover still shows.
        App.getInstance().getCache().clearSubscriptions();
        App.getInstance().getCache().clearUsedDates();
        App.getInstance().getCache().clearOneTimePurchases();
        assertFalse(App.getInstance().getCache().accepts(tile(home.tile1).article));

        home.coverView.performClick();

        // next asserts that the screen started last is BuyActivity and builds it.
        FaktHost.next(home, BuyActivity.class);
    }

    /** The server's Polish hello message shows once, in the hello dialog. */
    @Test
    @Config(qualifiers = "pl")
    public void helloMessageShowsOnce() throws Exception {
        // The pl qualifier gives the Polish configuration, under which the server's hello message
        // is shown at start.
        MainActivity home = FaktHost.startHome();
        assertEquals(1, helloDialogs());

        // Feeding the same session to onResult again must not show the hello dialog a second time.
        home.onResult(App.getInstance().getSession());
        assertEquals(1, helloDialogs());
    }

    /**
     * Counts every HelpDialog shown so far, whether or not it is still showing, since it walks
     * ShadowDialog's list of shown dialogs.
     */
    private static int helloDialogs() {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof HelpDialog) {
                count++;
            }
        }
        return count;
    }

    /** Status -1 shows the start error; its button closes the home screen. */
    @Test
    public void initErrorShowsADialogThatClosesTheApp() throws Exception {
        MainActivity home = FaktHost.startHome();

        // onResult with status -1 must bring up the alert carrying the initError text.
        home.onResult(new InitResult(-1));

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(StringIdHolder.initError), shadowOf(alert).getMessage().toString());
        // After the negative button is clicked and the looper has run for 100 ms, the home screen
        // must be finishing.
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        FaktHost.run(100);
        assertTrue(home.isFinishing());
    }
}
