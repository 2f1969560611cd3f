/*
 * Tests the settings screen, which setUp opens by clicking the home screen's settings button and
 * building the started activity with FaktHost.next. Every test therefore begins with a loaded home
 * screen and the settings menu. Sub-screens open on the activity's navigationView and are left
 * through close buttons or pop. Server answers arrive asynchronously, so alertMessage runs the
 * looper until a new, showing, non-progress alert replaces the previous one and returns its
 * message.
 */
package pl.selratec.fakt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.p4p.AppSession;
import com.obnomex.pushlib.PushStore;
import com.obnomex.uilib.HelpDialog;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * setUp builds this screen freshly for each test, and tearDown destroys it together with the
     * other screens.
     */
    private SettingsActivity settings;

    @Before
    public void setUp() throws Exception {
        FaktHost.setUp();
        MainActivity home = FaktHost.startHome();
        home.findViewById(R.id.settings_button).performClick();
        settings = FaktHost.next(home, SettingsActivity.class);
    }

    @After
    public void tearDown() {
        FaktHost.tearDown();
    }

    /** Runs the looper until an alert shows, and returns its message. */
    private String alertMessage(final AlertDialog before) throws InterruptedException {
        // Passing the alert seen before an action makes the wait skip it, and null accepts the
        // first alert shown. ProgressDialog extends AlertDialog, so progress dialogs are excluded
        // explicitly. If no such alert shows within 60 s, await fails the test.
        FaktHost.await(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
                return latest != null && latest != before && latest.isShowing() && !(latest instanceof ProgressDialog);
            }
        });
        // Reads the latest alert again rather than the matched one; the two are the same unless
        // another alert shows in between.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Settings: the entitlement list, push switch and account screens open from the menu. */
    @Test
    public void menuOpensEntitlementListPushSwitchAndAccount() throws Exception {
        settings.findViewById(R.id.list_button).performClick();
        ListView list = (ListView) settings.findViewById(R.id.list_view);
        // After the start's trial the list holds a single entitlement, and its row text contains "
        // until ".
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(((String) ((TextView) list.getAdapter().getView(0, null, list)).getText().toString()).contains(" until "));
        ((android.view.View) list.getParent()).findViewById(R.id.close_button).performClick();

        settings.findViewById(R.id.push_button).performClick();
        CheckBox push = (CheckBox) settings.findViewById(R.id.push_checkbox);
        // The push checkbox must be enabled exactly when a push token is stored.
        assertEquals(PushStore.getInstance().hasPushToken(), push.isEnabled());

        settings.findViewById(R.id.info_button).performClick();
        assertNotNull(settings.findViewById(R.id.info_dialog_text));
        // Returns from the info view through the navigation stack before the account button is
        // looked up.
        settings.navigationView.pop(false);

        settings.findViewById(R.id.feedback_button).performClick();
        TextView account = (TextView) settings.findViewById(R.id.version_text);
        // The account screen shows the stored account as its version text.
        assertEquals(AppSession.getInstance().getStoredAccount(), account.getText().toString());
    }

    /**
     * Coupon, on the subscriptions screen: a short code is refused locally; server coupons for
     * places and for issues are redeemed, and OK returns to the settings menu.
     */
    @Test
    public void couponShorterThanEightIsRefusedAndAServerCouponIsRedeemed() throws Exception {
        settings.findViewById(R.id.list_button).performClick();
        EditText code = (EditText) settings.findViewById(R.id.couponInput);
        // Five characters, below the eight that a coupon needs, so the refusal comes without
        // asking the server.
        code.setText("FAKT7");
        settings.findViewById(R.id.coupon_button).performClick();
        assertEquals(settings.getString(StringIdHolder.couponInvalid), alertMessage(null));

        // Kept so that the next alertMessage waits for the redeem answer instead of matching the
        // refusal, which is still the latest alert.
        AlertDialog invalid = ShadowAlertDialog.getLatestAlertDialog();
        code.setText("FAKTFREE");
        settings.findViewById(R.id.coupon_button).performClick();
        assertEquals(settings.getString(StringIdHolder.restoreFound), alertMessage(invalid));
        AlertDialog free = ShadowAlertDialog.getLatestAlertDialog();
        // OK on the success alert must return to the menu, detected when the current navigation
        // view again holds list_button.
        free.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        FaktHost.await(() -> settings.navigationView.getCurrentView().findViewById(R.id.list_button) != null);

        // a coupon listing issues for several days is redeemed too; after a restore syncs the
        // server's payments, the subscriptions list the place's coupon and the pair's two issues
        settings.findViewById(R.id.list_button).performClick();
        code.setText("FAKTPAIR");
        settings.findViewById(R.id.coupon_button).performClick();
        assertEquals(settings.getString(StringIdHolder.restoreFound), alertMessage(free));
        // A restore with a null view syncs the server's payments; its result alert is waited for
        // but not checked.
        settings.launchRestore(null);
        alertMessage(ShadowAlertDialog.getLatestAlertDialog());
        settings.findViewById(R.id.close_button).performClick();
        settings.findViewById(R.id.list_button).performClick();
        // Three rows in total: the place entry from FAKTFREE plus the two issues from FAKTPAIR, 1
        // + 2 = 3.
        assertEquals(3, ((ListView) settings.findViewById(R.id.list_view)).getAdapter().getCount());
    }

    /** Restore purchases reports its result. */
    @Test
    public void restoreReportsItsResult() throws Exception {
        // Both the redeemed and the failed message are accepted, so the test passes on whichever
        // answer the restore produces.
        settings.launchRestore(settings.findViewById(R.id.list_button));
        String message = alertMessage(null);
        assertTrue(message.equals(settings.getString(StringIdHolder.couponRedeemed))
                || message.equals(settings.getString(StringIdHolder.couponFailed)));
    }

    /** Hello messages show again on request. */
    @Test
    @Config(qualifiers = "pl")
    public void helloMessagesShowOnRequest() {
        // The dialogs are compared by identity with the latest one before the call, so a hello
        // dialog left from the home screen's start cannot satisfy the check.
        Dialog before = ShadowDialog.getLatestDialog();
        settings.showHelloMsg(settings.findViewById(R.id.list_button));
        Dialog hello = ShadowDialog.getLatestDialog();
        assertTrue(hello != before && hello instanceof HelpDialog);
    }

    /** Account: an App-ID shorter than 10 is refused; contact opens a mail to send. */
    @Test
    public void accountRefusesShortAppIdAndContactWritesAMail() throws Exception {
        settings.findViewById(R.id.feedback_button).performClick();
        ((EditText) settings.findViewById(R.id.message_edit)).setText("123456789");
        // Nine digits, one short of the ten-character minimum, so the send is refused with
        // message_too_short.
        settings.findViewById(R.id.send_button).performClick();
        assertEquals(settings.getString(StringIds.message_too_short), alertMessage(null));

        // Contact must start an ACTION_SENDTO intent whose text includes the stored account.
        settings.findViewById(R.id.contact_button).performClick();
        Intent mail = shadowOf(settings).getNextStartedActivity();
        assertNotNull(mail);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(AppSession.getInstance().getStoredAccount()));
    }

    /** Account: clearing the App-ID asks first, then reports the server's answer. */
    @Test
    public void clearingTheAppIdAsksAndReports() throws Exception {
        settings.findViewById(R.id.feedback_button).performClick();
        // Clear asks for confirmation at once, so the latest alert is read without waiting.
        settings.findViewById(R.id.clear_button).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(StringIds.send_confirm), shadowOf(confirm).getMessage().toString());

        // Only after OK does the request go out, and the server's answer shows as the
        // decision_success alert.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(settings.getString(StringIds.decision_success), alertMessage(confirm));
    }
}
