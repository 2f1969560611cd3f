package pl.selratec.fakt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The rate prompt, which the server's companies entry turns on (ratePopup). The rater counts its
 * state once per process, so this class holds one start of the app.
 */
@RunWith(RobolectricTestRunner.class)
public class RatePromptTest {

    @After
    public void tearDown() {
        FaktHost.tearDown();
    }

    /** In a later start of the same version, the fifth interaction brings up the prompt. */
    @Test
    public void promptsAtTheFifthInteractionOfALaterStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        // what an earlier start of this version left
        app.getSharedPreferences("rpspstore", 0).edit().putInt("lpvc", version).putInt("pcinvc", 1).commit();
        FaktHost.setUp();
        MainActivity home = FaktHost.startHome();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();

        for (int i = 0; i < 4; i++) {
            home.onUserInteraction();
        }
        FaktHost.run(100);
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        home.onUserInteraction();
        FaktHost.run(100);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals(home.getString(R.string.rate_dialog_message), shadowOf(prompt).getMessage().toString());
    }
}
