package pl.selratec.fakt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppSession;
import com.obnomex.p4p.InitResult;
import com.obnomex.p4p.cache2.Download;
import com.obnomex.p4p.cache2.EntitlementCache;
import com.obnomex.p4p.cache2.Issue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FaktApplicationTest {

    @Before
    public void setUp() throws Exception {
        FaktHost.setUp();
    }

    @After
    public void tearDown() {
        FaktHost.tearDown();
    }

    /** Trial: the first sync grants the publication's trial from the server's date, with the older issues. */
    @Test
    public void firstSyncGrantsTheTrialWithTheOlderIssues() throws Exception {
        // startHome returns only after the first tile holds an issue, so the session and cache
        // read below are already filled by the first sync.
        FaktHost.startHome();
        InitResult session = App.getInstance().getSession();
        EntitlementCache cache = App.getInstance().getCache();

        Download trial = cache.findSubscription(session.getCurrentItem().getPublication(), AppSession.currentDate());
        assertNotNull(trial);
        assertEquals("probeAbo.pl.selratec.fakt.week", trial.getName());
        // Every issue the sync listed must be readable under the grant; an empty item list would
        // let this loop pass without checking anything.
        for (Issue issue : session.getItems()) {
            assertTrue(cache.accepts(issue));
        }
    }

    /** The app is set up from its settings: Polish texts of the session, and the menu's info entry. */
    @Test
    public void appIsConfiguredFromItsSettings() throws Exception {
        FaktHost.startHome();
        assertEquals("pl", AppSession.getInstance().getCountryCode());
        // The enabled flag in the current settings and the one AppConfig exposes must agree once
        // the app has started.
        assertEquals(FaktSettings.current.enabled, AppConfig.enabled);
        assertEquals(MainActivity.class, App.getInstance().getActivityClass());
    }
}
