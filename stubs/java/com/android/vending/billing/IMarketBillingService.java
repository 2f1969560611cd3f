/*
 * Stand-in for Android Market billing v2's service interface (the AIDL
 * com.android.vending.billing.IMarketBillingService, which the code named by its obfuscated names
 * com.a.a.a.d and com.a.a.a.e; it ships with no library): the one call the project makes, and a
 * Stub that hands an in-process binder back as itself. MarketBillingStandIn implements it.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface {
	Bundle sendBillingRequest(Bundle request) throws RemoteException;

	abstract class Stub extends Binder implements IMarketBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/** The service in this process behind the binder, or null. */
		public static IMarketBillingService asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			return local instanceof IMarketBillingService ? (IMarketBillingService) local : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
