/*
 * Stand-in for the store's in-app billing (version 3) service, a billing host that is not rebuilt.
 * It supports version 3 in-app products, and every purchase it is asked for comes back unpaid:
 * the purchase data carries the SKU and payload asked for with purchaseState 1 (canceled). Its
 * buy intent opens InAppBillingCheckoutActivity, which returns that data as the store would.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class InAppBillingService extends Service {

	public static final int PURCHASE_STATE_CANCELED = 1;

	private final Set<String> unconsumedTokens = new HashSet<String>();

	private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return apiVersion == 3 && ("inapp".equals(type) || "subs".equals(type)) ? 0 : 3;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
			Bundle result = new Bundle();
			if (apiVersion != 3 || sku == null) {
				result.putInt("RESPONSE_CODE", 5);
				return result;
			}
			String token = UUID.randomUUID().toString();
			Intent checkout = new Intent(InAppBillingService.this, InAppBillingCheckoutActivity.class);
			try {
				checkout.putExtra("INAPP_PURCHASE_DATA", purchaseData(packageName, sku, payload, token).toString());
			} catch (Exception e) {
				result.putInt("RESPONSE_CODE", 6);
				return result;
			}
			synchronized (unconsumedTokens) {
				unconsumedTokens.add(token);
			}
			result.putInt("RESPONSE_CODE", 0);
			result.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingService.this, token.hashCode(),
					checkout, PendingIntent.FLAG_IMMUTABLE));
			return result;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			synchronized (unconsumedTokens) {
				return unconsumedTokens.remove(purchaseToken) ? 0 : 8;
			}
		}
	};

	/**
	 * The purchase as this store reports it: unpaid.
	 */
	protected JSONObject purchaseData(String packageName, String sku, String payload, String token) throws Exception {
		JSONObject data = new JSONObject();
		data.put("orderId", token);
		data.put("packageName", packageName);
		data.put("productId", sku);
		data.put("purchaseTime", System.currentTimeMillis());
		data.put("purchaseState", PURCHASE_STATE_CANCELED);
		data.put("developerPayload", payload);
		data.put("purchaseToken", token);
		return data;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
