/*
 * Drives PayLib's GoogleBillingProvider against InAppBillingStandIn, which setUp empties and binds
 * as the service behind its component name. Each test first calls init, which waits until the
 * provider reports in-app support, and then loads prices, starts purchases or restores owned
 * purchases. Results come back through callbacks on the main looper, so await idles that looper
 * while polling a condition. The signature test signs purchase JSON with RSA keys made on the spot
 * and expects only data signed with the key given to init to come back.
 */
package com.obnomex.paylib.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.InAppBillingStandIn;
import com.obnomex.paylib.PayCallback;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.ProductType;
import com.obnomex.paylib.Purchase;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GoogleBillingProviderTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Purchases added by an earlier test would otherwise show up in this test's restore.
		InAppBillingStandIn.clearPurchases();
		// the host's part: bindService reaches the Play billing stand-in
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, InAppBillingStandIn.class),
				Robolectric.setupService(InAppBillingStandIn.class).onBind(null));
	}

	/**
	 * Polls up to 500 times with a 10 ms sleep, about five seconds in all, and idles the main
	 * looper each round so posted callbacks run. The final assert fails the test if done never
	 * became true.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	private void init(String publicKey) throws InterruptedException {
		assertTrue(PayLib.initWithAccount(app, publicKey, false, null));
		// Waits until the provider's inAppSupported flag turns true, so the test's later calls do
		// not race the setup.
		await(() -> ((GoogleBillingProvider) PayLib.getInstance()).inAppSupported);
	}

	/** Restores the owned purchases; gives the receipts' SKUs, then "restored:" and the outcome. */
	private List<String> restore() throws InterruptedException {
		List<String> events = new ArrayList<String>();
		PayLib.getInstance().handleCallback(new PayCallback() {
			public void onReceipt(String sku, String receipt) { events.add(sku); }
			public void onSubscription(String sku, String receipt, Date start, Date end) { events.add(sku); }
			public void onRestored(boolean success) { events.add("restored:" + success); }
		}, null);
		// In the expected lists the restored event comes last, so waiting for it collects the
		// receipts reported before it.
		await(() -> events.stream().anyMatch(e -> e.startsWith("restored:")));
		return events;
	}

	@Test
	public void pricesReachTheProducts() throws Exception {
		init("");
		List<List<Purchase>> loaded = new ArrayList<List<Purchase>>();
		// Asks for one known SKU and one unknown SKU; the test expects the unknown one to be left
		// out of the loaded list.
		PayLib.getInstance().loadProducts(loaded::add, Arrays.asList("abo_month", "no_such_product"));
		await(() -> !loaded.isEmpty());

		assertEquals(1, loaded.get(0).size());
		Purchase product = loaded.get(0).get(0);
		assertEquals("abo_month", product.getKey());
		assertEquals("19,99 zł", product.getPriceText());
	}

	/** The stand-in takes no payment: each purchase ends unpaid, frees the way for the next, and leaves nothing owned. */
	@Test
	public void purchaseEndsUnpaidAndGrantsNothing() throws Exception {
		init("");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<Boolean> results = new ArrayList<Boolean>();
		for (int i = 0; i < 2; i++) {
			Purchase product = new Purchase("abo_month", ProductType.ENTITLED, false);
			// startPurchase returns null here, and the outcome arrives through the callback as
			// false.
			assertNull(PayLib.getInstance().startPurchase(activity, (p, success, payload) -> results.add(success), product, null));
		}
		assertEquals(Arrays.asList(false, false), results);
		assertEquals(Arrays.asList("restored:true"), restore());
	}

	@Test
	public void purchaseWithBadSignatureIsRefused() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// Two separate key pairs let one purchase carry a signature that the public key given to
		// init cannot verify.
		generator.initialize(1024);
		KeyPair key = generator.generateKeyPair();
		PrivateKey otherKey = generator.generateKeyPair().getPrivate();
		// The public key is passed as Base64 of its X.509 encoding, with no line breaks.
		init(Base64.encodeToString(key.getPublic().getEncoded(), Base64.NO_WRAP));

		String good = purchaseJson("issue_single", "token-1");
		String bad = purchaseJson("abo_week", "token-2");
		InAppBillingStandIn.addPurchase("inapp", good, sign(good, key.getPrivate()));
		InAppBillingStandIn.addPurchase("inapp", bad, sign(bad, otherKey));

		// abo_week, signed by the other key, is refused, while the restore as a whole still
		// reports success.
		assertEquals(Arrays.asList("issue_single", "restored:true"), restore());
	}

	/**
	 * Builds a minimal purchase record; the token also forms the orderId, so each purchase gets a
	 * distinct order.
	 */
	private static String purchaseJson(String sku, String token) {
		return "{\"orderId\":\"order-" + token + "\",\"productId\":\"" + sku + "\",\"purchaseTime\":1700000000000,\"purchaseState\":0,"
				+ "\"developerPayload\":\"\",\"purchaseToken\":\"" + token + "\"}";
	}

	private static String sign(String data, PrivateKey key) throws Exception {
		// Signs with SHA1withRSA over the string's bytes and returns Base64 without line breaks,
		// which is the form passed to addPurchase.
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(key);
		signature.update(data.getBytes());
		return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
	}
}
