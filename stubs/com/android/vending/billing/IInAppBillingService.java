/*
 * Stand-in for Google Play's in-app billing service interface (outside code), under the names that
 * IabHelperV3 calls. Only a service in this process can be bound: there is no remote proxy.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
	/** Whether billing is supported. */
	int a(int apiVersion, String packageName, String type) throws RemoteException;

	/** Consumes the purchase with this token. */
	int b(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	/** The owned purchases. */
	Bundle a(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	/** The buy intent. */
	Bundle a(int apiVersion, String packageName, String sku, String type, String developerPayload)
			throws RemoteException;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	/** The Binder base of a service. */
	abstract class a_2 extends Binder implements IInAppBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public a_2() {
			attachInterface(this, DESCRIPTOR);
		}

		/** The service that a binder stands for. */
		public static IInAppBillingService a(IBinder binder) {
			return binder == null ? null : (IInAppBillingService) binder.queryLocalInterface(DESCRIPTOR);
		}

		public IBinder asBinder() {
			return this;
		}
	}
}
