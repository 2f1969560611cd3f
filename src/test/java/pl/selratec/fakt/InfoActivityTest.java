package pl.selratec.fakt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.obnomex.p4p.App;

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
    }
}
