/*
 * Sells one of the donation products and reports the outcome to its caller through the activity
 * result. Submit takes a product id from the amount selector, creates a new random payload and
 * starts a purchase. The billing result comes back in onActivityResult, goes to the shared billing
 * helper and reaches purchaseListener, which checks the payload, records the product id, consumes
 * the purchase and finishes.
 */
package com.beltetro.testvirus.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.beltetro.testvirus.Application;
import com.beltetro.testvirus.Constants;
import com.beltetro.testvirus.R;
import com.quatelin.mobile.billing.BillingListeners;
import com.quatelin.mobile.billing.InAppBilling;
import com.quatelin.mobile.billing.PurchaseData;
import com.quatelin.mobile.config.Settings;
import com.quatelin.mobile.debug.Debug;
import com.quatelin.mobile.gui.views.ComboBox;
import com.quatelin.utils.Utils;

public class DonateActivity extends ActionBarActivity implements View.OnClickListener {

	/**
	 * Result codes for the caller; MainActivity ignores the code and simply reads the settings
	 * again.
	 */
	public static final int RESULT_PURCHASED = 100;
	public static final int RESULT_ERROR = 101;
	public static final int RESULT_UNVERIFIED = 102;
	public static final int RESULT_CANCELED = 103;

	public static final String RESULT_FIELD_THROWABLE = "throwable";

	private static final int ID_PURCHASE_REQUEST = 1535;
	private static final int CONSUME_PURCHASE = 25522;

	/**
	 * Replaced on every submit and compared with the developer payload returned by the purchase,
	 * so a purchase that does not carry the latest payload is marked unverified.
	 */
	private String payload = null;

	private BillingListeners.PurchaseListener purchaseListener = new BillingListeners.PurchaseListener() {

		@Override
		public void onPurchase(int requestId, PurchaseData purchaseData) {
			// Any state other than Purchased sets no result and does not finish, so the screen
			// stays open.
			if (purchaseData.getPurchaseState() == PurchaseData.PurchaseState.Purchased) {
				if (purchaseData.getDeveloperPayload().equals(payload)) {
					setResult(RESULT_PURCHASED);

					try {
						Settings.getInstance().put(Constants.DONATION_ID, purchaseData.getProductId());
					} catch (Exception e) {
						//Failing to store the donation id is ignored
					}
				} else {
					Debug.log("Could not verify purchase, mismatch payload");
					setResult(RESULT_UNVERIFIED);
				}
				
				// The purchase is consumed whether or not it was verified, so the same product can
				// be bought again.
				Application.getInAppBilling().consumePurchase(CONSUME_PURCHASE, purchaseData.getPurchaseToken(), null);

				finish();
			}
		}

		@Override
		public void onError(int requestId, int errorId, Throwable throwable) {
			Intent result = new Intent();
			// Only the message text is sent back, under RESULT_FIELD_THROWABLE.
			result.putExtra(RESULT_FIELD_THROWABLE, throwable.getMessage());
			setResult(RESULT_ERROR, result);
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_donate);
		getSupportActionBar().hide();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		findViewById(R.id.submitDonation).setOnClickListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.submitDonation:
			// Purchase item
			if (Application.getInAppBilling().isVersion3Supported()) {
				payload = Utils.getRandomData();
				ComboBox amounts = (ComboBox) findViewById(R.id.amounts);
				// The selected position indexes SKU_LIST directly; for example, index 2 buys
				// "testvirus.donate.5".
				String productId = Constants.SKU_LIST[amounts.getSelectedIndex()];

				Application.getInAppBilling().startBuyIntent(ID_PURCHASE_REQUEST, this, InAppBilling.BillingType.inapp, productId, payload);
			} else {
				showNotSupported();
			}

			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ID_PURCHASE_REQUEST) {
			Application.getInAppBilling().handleBuyIntentResult(requestCode, resultCode, data, purchaseListener);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void showNotSupported() {
		Toast.makeText(this, getString(R.string.notSupported), Toast.LENGTH_LONG).show();
	}
}
