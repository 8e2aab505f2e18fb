/*
 * Callbacks InAppBilling invokes with the caller's requestId; onError also receives the billing
 * response code, or RESULT_ERROR, and its cause.
 */
package com.quatelin.mobile.billing;

/**
 * Callbacks of InAppBilling's asynchronous requests.
 */
public class BillingListeners {

	public interface PurchaseListener {
		void onPurchase(int requestId, PurchaseData purchaseData);

		void onError(int requestId, int errorId, Throwable throwable);
	}

	public interface ConsumeListener {
		void onConsumed(int requestId, String purchaseToken);

		void onError(int requestId, int errorId, Throwable throwable);
	}
}
