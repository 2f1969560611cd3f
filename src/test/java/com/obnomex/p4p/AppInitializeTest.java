package com.obnomex.p4p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

import stubs.server.PublisherServer;

/**
 * App.initialize, run from a screen against the publisher server stand-in, hands the loaded
 * session with the catalog's issues to the callback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class AppInitializeTest {

	@Test
	public void initializeLoadsTheCatalogFromTheServer() throws Exception {
		ServerSocket probe = new ServerSocket(0);
		int port = probe.getLocalPort();
		probe.close();
		PublisherServer.start(port);
		try {
			AppConfig.instance = TestApp.config("http://127.0.0.1:" + port);
			AppConfig.instance.setCustomName("pl.selratec.fakt");
			App app = App.getInstance();
			app.initServices();
			Robolectric.buildActivity(AppDispatchStateTest.RecordingActivity.class).setup();

			final InitResult[] loaded = new InitResult[1];
			assertTrue(app.initialize(new ItemCallback() {
				@Override
				public void onResult(InitResult item) {
					loaded[0] = item;
				}
			}));
			for (int i = 0; i < 600 && loaded[0] == null; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
			}

			assertNotNull(loaded[0]);
			assertEquals(1, loaded[0].getStatus());
			assertNotNull(loaded[0].getPlacesJson().getDocument(5001));
		} finally {
			PublisherServer.stop();
		}
	}
}
