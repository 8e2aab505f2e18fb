package com.quatelin.mobile.billing;

import org.json.JSONObject;

/**
 * One purchase as the billing service reports it (its INAPP_PURCHASE_DATA JSON).
 */
public class PurchaseData {

	/** In the order of the service's purchaseState codes. */
	public enum PurchaseState {
		Purchased, Canceled, Refunded
	}

	private final String productId;
	private final String developerPayload;
	private final String purchaseToken;
	private final PurchaseState purchaseState;

	public PurchaseData(String json) throws Exception {
		JSONObject data = new JSONObject(json);
		productId = data.getString("productId");
		developerPayload = data.optString("developerPayload", "");
		purchaseToken = data.getString("purchaseToken");
		purchaseState = PurchaseState.values()[data.getInt("purchaseState")];
	}

	public String getProductId() {
		return productId;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}

	public PurchaseState getPurchaseState() {
		return purchaseState;
	}
}
