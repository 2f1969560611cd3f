/*
 * Runs the app's real initialization against PublisherServer, which is started once for the class
 * on its default port and stopped afterwards. The test calls initServices, then initialize with a
 * callback that records the result. Because the result comes later, the test polls for up to 1200
 * × 25 ms = 30 s, running main-looper tasks on each pass. It then checks the first group's name
 * and that its four issues come newest first, with the first one released today and chosen as the
 * current item.
 */
package pl.selratec.fakt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obnomex.p4p.App;
import com.obnomex.p4p.InitResult;
import com.obnomex.p4p.cache2.Group;
import com.obnomex.p4p.cache2.Issue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class FaktApplicationInitTest {

	@BeforeClass
	public static void startServer() throws Exception {
		PublisherServer.start(PublisherServer.DEFAULT_PORT);
	}

	@AfterClass
	public static void stopServer() {
		PublisherServer.stop();
	}

	/** With the server running, initialize loads the catalog: the server's issues, today's first. */
	@Test
	public void initializeLoadsTheServersCatalog() throws Exception {
		FaktApplication app = (FaktApplication) App.getInstance();
		app.initServices();
		final InitResult[] result = new InitResult[1];
		app.initialize(item -> result[0] = item);
		// Idling the main looper on each pass lets a callback posted to the main thread run.
		for (int i = 0; i < 1200 && result[0] == null; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertNotNull(result[0]);
		assertEquals(1, result[0].getStatus());
		Group group = result[0].getPlacesJson().getGroups().firstElement();
		assertEquals("Fakt", group.getName());
		Vector<Issue> issues = group.getDocuments();
		assertEquals(4, issues.size());
		// Ids run from 5004 down to 5001, so the list is in descending order.
		assertEquals(5004, issues.get(0).getId());
		assertEquals(5001, issues.get(3).getId());
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		// Only the yyyy-MM-dd part is compared, so the time of day does not matter.
		assertEquals(day.format(new Date()), day.format(issues.get(0).getReleaseDate()));
		assertEquals(issues.get(0), result[0].getCurrentItem());
	}
}
