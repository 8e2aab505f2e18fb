/*
 * Home screen with rate and donate buttons; it hides its ad once a donation has been recorded. It
 * binds the shared billing helper while the screen is visible, from onStart to onStop. It checks
 * the settings for the donation key when created, and again each time the donation screen returns,
 * whatever the result.
 */
package com.beltetro.testvirus.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.beltetro.testvirus.Application;
import com.beltetro.testvirus.Constants;
import com.beltetro.testvirus.R;
import com.quatelin.mobile.billing.InAppBilling;
import com.quatelin.mobile.config.Settings;
import com.google.ads.AdView;

public class MainActivity extends FragmentActivity implements View.OnClickListener {

	private static final int DONATE_REQUEST = 452;
	
	/**
	 * Both callbacks do nothing.
	 */
	private InAppBilling.ConnectionListener connectionListener = new InAppBilling.ConnectionListener() {
		@Override
		public void onDisconnected() {}
		@Override
		public void onConnected() {}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		((Button)findViewById(R.id.rateButton)).setOnClickListener(this);
		((Button)findViewById(R.id.donateButton)).setOnClickListener(this);
		
		checkForDonations();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rateButton:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.MARKET_URI)));
			break;
			
		case R.id.donateButton:
			startActivityForResult(new Intent(this, DonateActivity.class), DONATE_REQUEST);
			break;
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Binding here and unbinding in onStop links the service connection to the time this
		// screen is visible.
		InAppBilling billing = Application.getInAppBilling();
		billing.setConnectionListener(connectionListener);
		billing.bindToService();
	}
	
	@Override
	public void onStop() {
		super.onStop();

		Application.getInAppBilling().unbindFromService();
	}
	
	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		if (requestCode == DONATE_REQUEST) {
			// Runs for any result code, so a cancelled or failed donation finds no key and changes
			// nothing.
			checkForDonations();
		}
	}
	
	private void checkForDonations() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				//Has donated...
				if (Settings.getInstance().contains(Constants.DONATION_ID)) {
					((AdView)findViewById(R.id.adView)).stopLoading();
					// Hiding the container removes the ad space, and the thank-you text is shown
					// in its place.
					findViewById(R.id.adViewContainer).setVisibility(View.GONE);
					
					findViewById(R.id.donationAppreciation).setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
}
