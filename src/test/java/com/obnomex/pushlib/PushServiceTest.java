/*
 * Exercises the push receiver under Robolectric against a local HTTP server that plays the push
 * backend. setUp starts the server on a free loopback port, points the app config and a session's
 * main JSON at it, and opens PushStore on a file in the app's files dir. Each test then drives
 * PushService or PushStore and checks what the server recorded or what the notification manager
 * holds. The server handler writes the tokens and states maps on its own thread, and the test
 * reads them while holding the same monitor. tearDown stops the server after each test.
 */
package com.obnomex.pushlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.google.android.gcm.GCMBaseIntentService;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.AppSession;
import com.obnomex.p4p.InitResult;
import com.obnomex.p4p.TestApp;
import com.obnomex.util.SecureStorage;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class PushServiceTest {
	/** The app's push receiver as the e-paper app makes it, with plain answers. */
	public static class TestPushService extends PushService {
		public int getIconResId() { return android.R.drawable.stat_notify_chat; }
		public String getAppName(Context context) { return "Paper"; }
		public Class<?> getActivityClass() { return Activity.class; }
		/**
		 * Returning false here is what lets pushMessageBecomesNotification expect a posted
		 * notification.
		 */
		public boolean isNotificationSuppressed() { return false; }
	}

	/**
	 * A fixed 16-byte key. The same key opens PushStore in setUp and writes the SecureStorage file
	 * in storeWithoutTokenLoadsWithNone, so that init can read what the test wrote.
	 */
	private static final byte[] KEY = "0123456789abcdef".getBytes();
	private Application app;
	private HttpServer server;
	/** The push server's records: the token and push state of each device. */
	private final Map<String, String> tokens = new HashMap<String, String>(), states = new HashMap<String, String>();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Port 0 lets the OS pick a free port; the real one is read back from getAddress() to
		// build the url.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/push", exchange -> {
			Map<String, String> q = new HashMap<String, String>();
			// The raw query is parsed by hand: split on "&", then on the first "=" only, with
			// values URL-decoded. A key with no "=" maps to "".
			for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
				String[] kv = pair.split("=", 2);
				q.put(kv[0], kv.length > 1 ? java.net.URLDecoder.decode(kv[1], "UTF-8") : "");
			}
			String udid = q.get("udid"), opcode = q.get("opcode");
			// Inside the lambda, this is the test instance, so this is the same monitor the test
			// takes before it reads tokens.
			synchronized (this) {
				// "register" stores the token per udid. Any opcode starting with setpushstate
				// stores a state, and that state is "true" only for exactly setpushstateon; for
				// example, setpushstateoff stores "false".
				if ("register".equals(opcode))
					tokens.put(udid, q.get("token"));
				else if (opcode.startsWith("setpushstate"))
					states.put(udid, String.valueOf(opcode.equals("setpushstateon")));
			}
			// Every reply reports the device's stored state, or "false" if none was set, so a
			// query made right after setpushstateon answers "true".
			byte[] body = ("{\"errorCode\":\"OK\",\"state\":\"" + states.getOrDefault(udid, "false") + "\"}").getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort();

		AppConfig.instance = TestApp.config(url);
		AppSession.initialize(App.getInstance(), "account", "seed");
		// a session whose main JSON names the push server
		com.obnomex.p4p.cache2.AppConfig mainJson = new com.obnomex.p4p.cache2.AppConfig();
		// The main JSON's private pushServerUrl is set to url + "/push", which matches the context
		// the server handles.
		Field pushServerUrl = mainJson.getClass().getDeclaredField("pushServerUrl");
		pushServerUrl.setAccessible(true);
		pushServerUrl.set(mainJson, url + "/push");
		InitResult session = new InitResult(0);
		session.setMainJson(mainJson);
		// setState is invoked reflectively so that App holds the session whose main JSON names the
		// test server.
		Method setState = App.class.getDeclaredMethod("setState", InitResult.class);
		setState.setAccessible(true);
		setState.invoke(App.getInstance(), session);

		PushStore.init(new File(app.getFilesDir(), "push.dat").getPath(), KEY);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void tokenAndPushStateRoundTripWithThePushServer() throws Exception {
		// the device has Google's services, and the app a sender id
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = "com.google.android.gsf";
		shadowOf(app.getPackageManager()).installPackage(gsf);
		AppConfig.ClientInfo.pushSenderId = "sender-1";

		PushService.register(app);
		// Running the main looper lets work posted by register run and record the service start
		// that is read next.
		shadowOf(Looper.getMainLooper()).idle();
		// the host runs the app's GCM service with the intent the GCM stand-in sent it
		Intent registration = shadowOf(app).getNextStartedService();
		Robolectric.setupService(TestPushService.class).onHandleIntent(registration);
		// Polls for up to 500 × 10 ms = 5 s until the store has a token, because the exchange with
		// the server may finish after onHandleIntent returns.
		for (int i = 0; i < 500 && !PushStore.getInstance().hasPushToken(); i++)
			Thread.sleep(10);
		String udid = AppSession.getInstance().getDeviceKey();
		synchronized (this) {
			assertEquals(registration.getStringExtra("registration_id"), tokens.get(udid));
		}

		// Callbacks go into a queue so the test can wait for them from any thread. A poll that
		// times out gives null, which fails the assertEquals.
		LinkedBlockingQueue<Boolean> changes = new LinkedBlockingQueue<Boolean>();
		// Turning the state on and then off covers both opcodes. Each query must echo the state
		// just set; for example, after setPushState(false) the server's reply carries "false".
		for (boolean on : new boolean[] { true, false }) {
			PushStore.getInstance().setPushState(on, changes::add);
			assertEquals(on, changes.poll(5, TimeUnit.SECONDS));
			PushStore.getInstance().queryPushState(changes::add);
			assertEquals(on, changes.poll(5, TimeUnit.SECONDS));
		}
	}

	@Test
	public void pushMessageBecomesNotification() {
		// The service is built by Robolectric, and a receive intent with a message extra is handed
		// straight to onHandleIntent.
		Robolectric.setupService(TestPushService.class)
				.onHandleIntent(new Intent(GCMBaseIntentService.ACTION_RECEIVE).putExtra("message", "New issue"));

		Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(124);
		assertEquals("Paper", shadowOf(notification).getContentTitle());
		assertEquals("New issue", shadowOf(notification).getContentText());
		// The notification's tap intent must be an immutable PendingIntent.
		assertTrue(notification.contentIntent.isImmutable());
	}

	@Test
	public void storeWithoutTokenLoadsWithNone() {
		String path = new File(app.getFilesDir(), "other.dat").getPath();
		// Only a boolean under key 1 is written, which gives a readable store file that holds no
		// token.
		new SecureStorage(path, KEY).putBoolean(1, true);

		// init reports success for such a file, and the store it loads has no token.
		assertTrue(PushStore.init(path, KEY));
		assertFalse(PushStore.getInstance().hasPushToken());
	}
}
