// Stand-in for Google Play's billing interface.
package com.android.vending.billing;

import android.os.*;

public interface IInAppBillingService {
	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload);

	abstract class Stub extends Binder implements IInAppBillingService {
		public static IInAppBillingService asInterface(IBinder service) {
			// A plain cast; real AIDL stubs proxy remote binders.
			return (IInAppBillingService) service;
		}
	}
}
