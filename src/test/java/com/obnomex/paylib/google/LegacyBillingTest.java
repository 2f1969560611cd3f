/*
 * Runs the market billing path end to end. MarketBillingStandIn is bound as the service, a
 * purchase is started and must fail, and then two owned orders are added: one signed with the key
 * set in SignedDataParser and one signed with another key. After handleCallback, the test runs by
 * hand the services that were started until none are left. Only the correctly signed order reaches
 * onReceipt.
 */
package com.obnomex.paylib.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.MarketBillingStandIn;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The market billing (v2) path that PayLib.init sets up. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LegacyBillingTest {

	@Test
	public void purchaseEndsUnpaidAndBadlySignedDataIsRefused() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MarketBillingStandIn.class),
				Robolectric.setupService(MarketBillingStandIn.class).onBind(null));
		assertTrue(PayLib.init(app));
		// Lets the work that init posted to the main looper run before the purchase is started.
		shadowOf(Looper.getMainLooper()).idle();

		List<Boolean> results = new ArrayList<Boolean>();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertNull(PayLib.getInstance().startPurchase(activity, (p, success, payload) -> results.add(success),
				new Purchase("abo_month", ProductType.ENTITLED, false), null));
		assertEquals(Arrays.asList(false), results);

		// owned orders that the test made and signed: only the one signed with the app's key counts
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair key = generator.generateKeyPair();
		// Assigns the static field directly, replacing whatever key init used, so that signatures
		// made with key.getPrivate verify.
		SignedDataParser.publicKey = Base64.encodeToString(key.getPublic().getEncoded(), Base64.NO_WRAP);
		// Cleared after the purchase attempt, so only the two orders below are owned.
		MarketBillingStandIn.clearPurchases();
		addPurchase("issue_single", key.getPrivate());
		addPurchase("abo_week", generator.generateKeyPair().getPrivate());

		List<String> receipts = new ArrayList<String>();
		assertTrue(PayLib.getInstance().handleCallback(new PayCallback() {
			public void onReceipt(String sku, String receipt) { receipts.add(sku); }
			public void onSubscription(String sku, String receipt, Date start, Date end) { receipts.add(sku); }
			public void onRestored(boolean success) { }
		}, null));
		shadowOf(Looper.getMainLooper()).idle();
		// the host runs the billing service with what BillingReceiver passed on from the market
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			// startCommand with flags 0 and start id 1 delivers the intent to the service.
			Robolectric.buildService(GoogleBillingService.class, intent).create().startCommand(0, 1);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(Arrays.asList("issue_single"), receipts);
	}

	private static void addPurchase(String sku, PrivateKey signer) throws Exception {
		// Builds one order per signed block, with a fixed nonce; the SKU forms the notification
		// and order ids, which keeps the two orders distinct.
		String data = "{\"nonce\":1,\"orders\":[{\"notificationId\":\"n-" + sku + "\",\"orderId\":\"o-" + sku + "\",\"productId\":\"" + sku
				+ "\",\"purchaseTime\":1700000000000,\"purchaseState\":0,\"developerPayload\":\"\"}]}";
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(signer);
		signature.update(data.getBytes());
		MarketBillingStandIn.addPurchase(data, Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
	}
}
