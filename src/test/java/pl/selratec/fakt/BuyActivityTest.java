package pl.selratec.fakt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.obnomex.p4p.App;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BuyActivityTest {
    private BuyActivity buy;

    /** The buy screen, as the home screen opens it for an issue that the user may not read. */
    @Before
    public void setUp() throws Exception {
        FaktHost.setUp();
        MainActivity home = FaktHost.startHome();
        App.getInstance().getCache().clearSubscriptions();
        App.getInstance().getCache().clearUsedDates();
        home.coverView.performClick();
        buy = FaktHost.next(home, BuyActivity.class);
        FaktHost.await(() -> buy.monthButton.isEnabled() && buy.yearButton.isEnabled());
    }

    @After
    public void tearDown() {
        FaktHost.tearDown();
    }

    /** Buy: the store's prices on the publication's products; the stand-in ends the purchase unpaid. */
    @Test
    public void productButtonsShowStorePricesAndAnUnpaidPurchaseShowsTheAlert() throws Exception {
        PurchaseItemMatcher month = (PurchaseItemMatcher) buy.monthButton.getTag();
        assertEquals(String.format(buy.monthLabel, month.matchedProduct.getPriceText()), buy.monthButton.getText().toString());
        assertFalse(App.getInstance().getCache().accepts(buy.product));

        buy.monthButton.performClick();
        FaktHost.await(() -> !buy.purchasing);
        FaktHost.run(100);

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(buy.getString(Strings.buyAlertMessage), shadowOf(alert).getMessage().toString());
        assertFalse(App.getInstance().getCache().accepts(buy.product));
        assertFalse(buy.isFinishing());
    }

    /** A duration without a product keeps its button disabled (the publication sells no 90 days). */
    @Test
    public void durationWithoutProductStaysDisabled() {
        assertNull(buy.quarterButton.getTag());
        assertFalse(buy.quarterButton.isEnabled());
        assertTrue(buy.yearButton.isEnabled());
    }
}
