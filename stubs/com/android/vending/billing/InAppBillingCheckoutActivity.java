/*
 * Stand-in for the store's purchase screen, part of the billing host that is not rebuilt: it
 * answers at once with the purchase data that InAppBillingService put in its intent.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class InAppBillingCheckoutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent result = new Intent();
		result.putExtra("RESPONSE_CODE", 0);
		result.putExtra("INAPP_PURCHASE_DATA", getIntent().getStringExtra("INAPP_PURCHASE_DATA"));
		result.putExtra("INAPP_DATA_SIGNATURE", "");
		setResult(RESULT_OK, result);
		finish();
	}
}
