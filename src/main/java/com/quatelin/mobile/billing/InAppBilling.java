/*
 * Binds to the store's billing service and wraps its calls. bindToService starts an asynchronous
 * bind, and the connection callback stores the service and tells the listener, so
 * isVersion3Supported, startBuyIntent and consumePurchase only reach the service after
 * onConnected. A purchase runs in two steps: startBuyIntent launches the store's screen for a
 * result, and the activity passes that result on to handleBuyIntentResult, which parses it into
 * PurchaseData. Failures are logged through Debug and returned as false or handed to a listener
 * rather than thrown.
 */
package com.quatelin.mobile.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;
import com.quatelin.mobile.debug.Debug;

/**
 * Client of the store's in-app billing service, version 3.
 */
public class InAppBilling {

	public enum BillingType {
		inapp, subs
	}

	public interface ConnectionListener {
		void onConnected();

		void onDisconnected();
	}

	public static final String SERVICE_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String SERVICE_PACKAGE = "com.android.vending";

	public static final int API_VERSION = 3;
	public static final int RESULT_OK = 0;
	public static final int RESULT_ERROR = 6;

	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String BUY_INTENT = "BUY_INTENT";
	public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";

	private final Context context;

	private ConnectionListener connectionListener = null;

	private IInAppBillingService service = null;

	private boolean bound = false;

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The listener is told only when a service interface was obtained; the field keeps it
			// until the next connection replaces it.
			service = IInAppBillingService.Stub.asInterface(binder);
			if (service != null && connectionListener != null) {
				connectionListener.onConnected();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			if (connectionListener != null) {
				connectionListener.onDisconnected();
			}
		}
	};

	public InAppBilling(Context context) {
		this.context = context;
	}

	public void setConnectionListener(ConnectionListener listener) {
		connectionListener = listener;
	}

	public void bindToService() {
		// bound guards against binding twice; it becomes true only when bindService accepts the
		// request, so a refused bind can be tried again.
		if (!bound) {
			Intent intent = new Intent(SERVICE_ACTION);
			intent.setPackage(SERVICE_PACKAGE);
			bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Releases the binding. The service reference is kept until the next connection replaces it,
	 * so an activity shown over the one that bound (whose onStop unbinds) can still finish its
	 * purchase; a call to a service that has gone fails and is reported as such.
	 */
	public void unbindFromService() {
		if (bound) {
			// Resetting bound first lets a later bindToService bind again.
			bound = false;
			context.unbindService(connection);
		}
	}

	public boolean isVersion3Supported() {
		try {
			// A service that is still null, or any remote failure, counts as unsupported; only the
			// inapp type is checked.
			return service != null
					&& service.isBillingSupported(API_VERSION, context.getPackageName(), BillingType.inapp.name()) == RESULT_OK;
		} catch (Exception e) {
			Debug.log("Billing support check failed", e);
			return false;
		}
	}

	/**
	 * Shows the store's purchase screen; its answer comes to the activity's onActivityResult with
	 * requestId and goes on to handleBuyIntentResult.
	 */
	public boolean startBuyIntent(int requestId, Activity activity, BillingType type, String productId, String payload) {
		try {
			// Before a connection, service is null; the resulting exception lands in the catch
			// below and gives false.
			Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), productId, type.name(), payload);
			if (buy.getInt(RESPONSE_CODE) != RESULT_OK) {
				Debug.log("Buy intent refused: " + buy.getInt(RESPONSE_CODE));
				return false;
			}
			// The store's screen is started for a result, so its answer returns to the activity
			// with requestId as the request code; no intent flags are added.
			PendingIntent pending = buy.getParcelable(BUY_INTENT);
			activity.startIntentSenderForResult(pending.getIntentSender(), requestId, new Intent(), 0, 0, 0);
			return true;
		} catch (Exception e) {
			Debug.log("Could not start the purchase", e);
			return false;
		}
	}

	public void handleBuyIntentResult(int requestId, int resultCode, Intent data, BillingListeners.PurchaseListener listener) {
		// A missing Intent counts as RESULT_ERROR, while an Intent without RESPONSE_CODE counts as
		// RESULT_OK; for example a cancelled purchase with null data reports response 6 to
		// onError.
		int response = data == null ? RESULT_ERROR : data.getIntExtra(RESPONSE_CODE, RESULT_OK);
		if (resultCode != Activity.RESULT_OK || response != RESULT_OK) {
			listener.onError(requestId, response, new Exception("Purchase failed with response " + response));
			return;
		}
		try {
			// JSON that PurchaseData cannot parse, an exception thrown by onPurchase itself, or a
			// purchaseState index outside the enum is reported to onError as RESULT_ERROR.
			listener.onPurchase(requestId, new PurchaseData(data.getStringExtra(INAPP_PURCHASE_DATA)));
		} catch (Exception e) {
			listener.onError(requestId, RESULT_ERROR, e);
		}
	}

	/**
	 * Consumes a purchase so that its product can be bought again. The listener may be null.
	 */
	public void consumePurchase(int requestId, String purchaseToken, BillingListeners.ConsumeListener listener) {
		try {
			int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchaseToken);
			// The consume call is made even without a listener; only the delivery of its result is
			// skipped.
			if (listener == null) {
				return;
			}
			if (response == RESULT_OK) {
				listener.onConsumed(requestId, purchaseToken);
			} else {
				listener.onError(requestId, response, new Exception("Consume failed with response " + response));
			}
		} catch (Exception e) {
			// A null service, a remote failure or an exception from the listener's own callback
			// arrives here and is reported as RESULT_ERROR.
			Debug.log("Could not consume the purchase", e);
			if (listener != null) {
				listener.onError(requestId, RESULT_ERROR, e);
			}
		}
	}
}
