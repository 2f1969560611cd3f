/*
 * Receives the bind result for a GoogleBillingProvider and writes straight into the provider's
 * billingService, inAppSupported and subscriptionsSupported fields, keeping them in step with the
 * binding.
 */
package com.obnomex.paylib.billing;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

/**
 * connection to the google play billing service: hands the service to the provider and
 * asks which item types are supported
 */
public final class BillingServiceConnection implements ServiceConnection {
	final GoogleBillingProvider owner;

	protected BillingServiceConnection(GoogleBillingProvider owner) {
		this.owner = owner;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		owner.billingService = IInAppBillingService.Stub.asInterface(service);
		String packageName = owner.context.getPackageName();
		try {
			// Billing API version 3 is asked about; only a result of 0 counts as supported, and a
			// thrown remote error sets both flags false.
			owner.inAppSupported = owner.billingService.isBillingSupported(3, packageName, "inapp") == 0;
			owner.subscriptionsSupported = owner.billingService.isBillingSupported(3, packageName, "subs") == 0;
		} catch(Throwable e) {
			owner.inAppSupported = false;
			owner.subscriptionsSupported = false;
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// A lost binding clears the service and both flags, so the provider sees billing as
		// unavailable until it connects again.
		owner.billingService = null;
		owner.inAppSupported = false;
		owner.subscriptionsSupported = false;
	}
}
