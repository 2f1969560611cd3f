package pl.selratec.fakt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.obnomex.p4p.App;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

    @Before
    public void setUp() throws Exception {
        FaktHost.setUp();
    }

    @After
    public void tearDown() {
        FaktHost.tearDown();
    }

    /** Imprint: the impressum as stored (the bundled asset until an update is stored). */
    @Test
    public void imprintShowsTheStoredImpressum() throws Exception {
        MainActivity home = FaktHost.startHome();
        home.findViewById(R.id.info_nav_button).performClick();
        InfoActivity info = FaktHost.next(home, InfoActivity.class);

        String text = App.getInstance().getFileHelper().getText("impressum.html");
        assertEquals(text, shadowOf(info.webView).getLastLoadData().data);
        info.finish();

        // a stored page with a colour and a percentage reaches the web view whole, encoded
        App.getInstance().getFileHelper().storeText("impressum.html", "<p style='color:#c00'>100%</p>", new Date());
        home.findViewById(R.id.info_nav_button).performClick();
        info = FaktHost.next(home, InfoActivity.class);
        assertEquals("<p style='color:%23c00'>100%25</p>", shadowOf(info.webView).getLastLoadData().data);
    }
}
