/*
 * Runs InappManager against a local HTTP server that serves a message list, one HTML page and a
 * confirm endpoint, and records every confirm body in a queue. The test fetches, checks the unread
 * list, confirms one message and waits for the confirm's background work to end. It then
 * initialises a second manager to check that the confirm was stored and is not sent again.
 * AppConfig and AppSession are set up first, because the confirm body is expected to carry the
 * session's device key.
 */
package com.obnomex.p4p.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.AppSession;
import com.obnomex.p4p.TestApp;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class InappManagerTest {

	/**
	 * Sends body as a 200 reply with its exact UTF-8 byte length, then closes the exchange, which
	 * ends the response.
	 */
	private static void reply(HttpExchange exchange, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, b.length);
		exchange.getResponseBody().write(b);
		exchange.close();
	}

	/** Messages are fetched and stored, an HTML one is downloaded, and a confirm reaches the server once. */
	@Test
	public void fetchStoreShowOnceAndConfirm() throws Exception {
		final LinkedBlockingQueue<String> confirms = new LinkedBlockingQueue<String>();
		// Port 0 lets the system pick a free port. base is built from the port actually bound, so
		// the HTML message's URL points back at this server.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final String base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/messages", exchange -> reply(exchange, "[{\"status\":\"ok\",\"messages\":["
				+ "{\"id\":7,\"msg\":\"Hello\",\"format\":\"TEXT\",\"type\":\"info\"},"
				+ "{\"id\":8,\"msg\":\"" + base + "/page.html\",\"format\":\"HTML\",\"type\":\"info\"}]}]"));
		server.createContext("/page.html", exchange -> reply(exchange, "<html>news</html>"));
		server.createContext("/confirm", exchange -> {
			confirms.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			reply(exchange, "[{\"status\":\"ok\"}]");
		});
		server.start();
		try {
			AppConfig.instance = TestApp.config(base);
			AppSession.initialize(App.getInstance(), "account", "seed");

			InappManager.init(base + "/messages", base + "/confirm", AppConfig.maxInappMessages);
			InappManager.getInstance().fetch();

			List<InappMessage> unread = InappManager.getInstance().getUnread();
			assertEquals(2, unread.size());
			// The test expects message 8, the HTML one, at index 0 even though the server sent it
			// second.
			InappMessage html = unread.get(0);
			assertEquals(8, html.getMessageId().intValue());
			assertNotNull(html.getHtmlUrl());

			InappManager.getInstance().confirm(null, html);
			String body = confirms.poll(10, TimeUnit.SECONDS);
			assertNotNull(body);
			assertTrue(body, body.contains("msgId=8"));
			assertTrue(body, body.contains("udid=" + AppSession.getInstance().getDeviceKey()));
			// the confirm task saves the store after it marks the message synced: wait for it to end
			final CountDownLatch done = new CountDownLatch(1);
			// SERIAL_EXECUTOR runs its tasks one after another, so this countdown runs only after
			// every task queued before it has finished, the confirm task included.
			AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
			assertTrue(done.await(10, TimeUnit.SECONDS));
			assertTrue(html.isSynced());

			// stored: a new manager reads the confirm back and shows only the other message
			InappManager.init(base + "/messages", base + "/confirm", AppConfig.maxInappMessages);
			assertEquals(1, InappManager.getInstance().getUnread().size());
			assertEquals(7, InappManager.getInstance().getUnread().get(0).getMessageId().intValue());
			// Nothing arrives within 200 ms, which shows that the re-initialised manager does not
			// send the synced confirm a second time.
			assertEquals(null, confirms.poll(200, TimeUnit.MILLISECONDS));
		} finally {
			server.stop(0);
		}
	}
}
