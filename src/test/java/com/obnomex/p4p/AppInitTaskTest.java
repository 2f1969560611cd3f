/*
 * Runs AppInitTask's background step directly against a local HTTP server that answers every
 * request with 500 and no body, then checks that the result's status is -1 and that the session
 * ends up disabled.
 */
package com.obnomex.p4p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class AppInitTaskTest {

	/** The main JSON cannot be fetched and nothing is cached: status -1, and the URL is polled. */
	@Test
	public void failedConfigFetchWithoutCacheGivesMinusOne() throws Exception {
		// Port 0 lets the system choose a free port, which is read back through getAddress to
		// build the config URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		server.start();
		try {
			AppConfig.instance = TestApp.config("http://127.0.0.1:" + server.getAddress().getPort());
			AppSession.initialize(App.getInstance(), "account", "seed");

			// doInBackground is called on the test thread with FALSE as its only argument, so no
			// executor is involved.
			InitResult result = (InitResult) new AppInitTask("account").doInBackground(new Boolean[] { Boolean.FALSE });

			assertEquals(-1, result.getStatus());
			assertFalse(AppSession.isEnabled());
		} finally {
			// stop(0) closes the server at once, and it runs in finally even when an assertion
			// fails.
			server.stop(0);
		}
	}
}
