/*
 * Drives the app's screens under Robolectric by clicking views and checking the intents, dialogs,
 * files, settings and service bindings that result. CustomDialog is an activity started by intent,
 * so nextDialog rebuilds each dialog from the next intent the activity started, and extract chains
 * the confirm dialog into the result dialog. The billing tests register a store service with
 * startStore before anything binds. Then donate opens DonateActivity and submits, completePurchase
 * runs the store's checkout activity and feeds its result back, and returnToMain hands the
 * donation result to the main activity. resetBilling clears the static billing state before each
 * test so no store binding or payload override leaks between tests.
 */
package com.beltetro.testvirus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingService;
import com.beltetro.testvirus.activities.DonateActivity;
import com.beltetro.testvirus.activities.MainActivity;
import com.google.ads.AdView;
import com.quatelin.mobile.config.Settings;
import com.quatelin.mobile.gui.dialogs.CustomDialog;
import com.quatelin.mobile.gui.views.ComboBox;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Robolectric supplies an Android runtime in the JVM, so activities, services, toasts and the
 * package manager can be driven and inspected through their shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

	/** The store stand-in with the purchase paid, as only a test may set it. */
	public static class PaidBillingService extends InAppBillingService {
		/**
		 * Static so a test can set it before the store creates its service instance. When non-null
		 * it replaces the payload the app sent, so the returned purchase carries a payload the app
		 * did not choose. resetBilling sets it back to null.
		 */
		static String payloadOverride = null;

		@Override
		protected JSONObject purchaseData(String packageName, String sku, String payload, String token) throws Exception {
			JSONObject data = super.purchaseData(packageName, sku, payloadOverride != null ? payloadOverride : payload, token);
			// Overwrites the state the base service put in, so this store reports the purchase as
			// paid; unpaidPurchaseLeavesDonationOpen uses the base service to get the other case.
			data.put("purchaseState", 0);
			return data;
		}
	}

	/**
	 * Kept so a test can move the main activity through pause, stop and start later and reach it
	 * again in returnToMain.
	 */
	private ActivityController<MainActivity> main;

	/**
	 * The binder the store service returned; paidDonationIsStoredAndHidesAds calls the store
	 * through it directly to try consuming the token again.
	 */
	private IBinder store;

	@Before
	public void resetBilling() throws Exception {
		// The field is read through reflection and set on a null target, which only works for a
		// static field; clearing it makes each test bind its billing service afresh.
		java.lang.reflect.Field billing = Application.class.getDeclaredField("billing");
		billing.setAccessible(true);
		billing.set(null, null);
		PaidBillingService.payloadOverride = null;
	}

	private void startStore(Class<? extends InAppBillingService> store) {
		// Creates the service, binds it with an empty intent and registers the binder for the
		// component in the "com.android.vending" package, so the app's bindService reaches this
		// store. A test that skips this call gets no billing service, as
		// noBillingServiceShowsNotSupported checks.
		this.store = Robolectric.buildService(store).create().get().onBind(new Intent());
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", store.getName()), this.store);
	}

	private MainActivity startMain() {
		// setup runs create, start, resume and makes the activity visible, so views can be clicked
		// at once.
		main = Robolectric.buildActivity(MainActivity.class).setup();
		return main.get();
	}

	/** Builds the dialog that CustomDialog.show started from the activity. */
	private CustomDialog nextDialog(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails fast if the activity started something other than a dialog, e.g. a market intent.
		assertEquals(CustomDialog.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(CustomDialog.class, intent).setup().get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		com.quatelin.utils.Utils.streamCopy(in, out);
		// The extracted test content is compared as a plain ASCII string.
		return out.toString("US-ASCII");
	}

	/** Confirms the extraction dialog opened by the button and returns the result dialog. */
	private CustomDialog extract(MainActivity activity, int button) {
		activity.findViewById(button).performClick();
		// The button only opens a confirm dialog; nothing is extracted until its positive button
		// is pressed.
		CustomDialog confirm = nextDialog(activity);
		assertEquals(activity.getString(R.string.extract), text(confirm, R.id.positiveButton));
		confirm.findViewById(R.id.positiveButton).performClick();
		// A finishing confirm dialog shows the click closed it before the result dialog was
		// started.
		assertTrue(confirm.isFinishing());
		return nextDialog(activity);
	}

	private static File extractedFile(CustomDialog result) {
		String body = text(result, R.id.body);
		// The result body ends with the file path on its last line. With no newline, lastIndexOf
		// gives -1 and the whole body is taken as the path.
		return new File(body.substring(body.lastIndexOf('\n') + 1));
	}

	@Test
	public void startShowsMainScreen() {
		MainActivity activity = startMain();
		assertNotNull(Settings.getInstance());
		for (int id : new int[] { R.id.extractFile, R.id.extractZipFile, R.id.openWebsite, R.id.install,
				R.id.rateButton, R.id.donateButton, R.id.adView }) {
			assertTrue(activity.findViewById(id).isShown());
		}
		assertEquals(View.GONE, activity.findViewById(R.id.donationAppreciation).getVisibility());
		// The ad starts loading only while no donation is stored; paidDonationIsStoredAndHidesAds
		// checks the reverse.
		assertTrue(((AdView) activity.findViewById(R.id.adView)).isLoading());
	}

	@Test
	public void uncaughtExceptionReachesThePreviousHandler() throws Exception {
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// A one-element array, because the lambda cannot assign a local variable.
		Throwable[] seen = { null };
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> seen[0] = e);
		try {
			((Application) RuntimeEnvironment.getApplication()).onCreate();
			RuntimeException crash = new RuntimeException("crash");
			Thread worker = new Thread(() -> {
				throw crash;
			});
			worker.start();
			worker.join();
			assertEquals(crash, seen[0]);
		} finally {
			// Restores the JVM-wide handler so later tests are not affected.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void extractFileWritesTestFileAndCancelCloses() throws Exception {
		MainActivity activity = startMain();
		activity.findViewById(R.id.extractFile).performClick();
		CustomDialog confirm = nextDialog(activity);
		// Cancel first: the dialog closes and no result dialog is started, so the later extraction
		// begins from a clean state.
		confirm.findViewById(R.id.negativeButton).performClick();
		assertTrue(confirm.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());

		CustomDialog result = extract(activity, R.id.extractFile);
		assertEquals(activity.getString(R.string.testFileExtractedTitle), text(result, R.id.title));
		File file = extractedFile(result);
		assertTrue(file.getName().endsWith(".tmp"));
		assertEquals(Constants.FIND_ME, read(new FileInputStream(file)));
		result.findViewById(R.id.positiveButton).performClick();
		assertTrue(result.isFinishing());
	}

	@Test
	public void extractZipWritesOneEntryWithTestFile() throws Exception {
		MainActivity activity = startMain();
		File file = extractedFile(extract(activity, R.id.extractZipFile));
		assertTrue(file.getName().endsWith(".zip"));
		ZipInputStream zip = new ZipInputStream(new FileInputStream(file));
		assertNotNull(zip.getNextEntry());
		assertEquals(Constants.FIND_ME, read(zip));
		assertNull(zip.getNextEntry());
	}

	@Test
	public void dualZipNestsZipHoldingTestFile() throws Exception {
		// The outer archive's single entry is itself a zip. The inner ZipInputStream reads through
		// the outer stream positioned at that entry, so no temporary file is needed.
		File file = Utils.extractTestVirusDualZip(RuntimeEnvironment.getApplication());
		ZipInputStream outer = new ZipInputStream(new FileInputStream(file));
		ZipEntry inner = outer.getNextEntry();
		assertTrue(inner.getName().endsWith(".zip"));
		ZipInputStream zip = new ZipInputStream(outer);
		assertNotNull(zip.getNextEntry());
		assertEquals(Constants.FIND_ME, read(zip));
		assertNull(zip.getNextEntry());
		assertNull(outer.getNextEntry());
	}

	@Test
	public void extractionFailureShowsErrorDialog() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File storage = Environment.getExternalStorageDirectory();
		// Deletes external storage bottom-up, because reverse order puts each child before its
		// parent directory. A plain file is then created at the directory's path, so writing the
		// test file there must fail.
		Files.walk(storage.toPath()).sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		assertTrue(storage.createNewFile());
		MainActivity activity = startMain();
		CustomDialog result = extract(activity, R.id.extractFile);
		assertEquals(activity.getString(R.string.testFileErrorTitle), text(result, R.id.title));
		assertEquals(activity.getString(R.string.testFileErrorBody), text(result, R.id.body));
	}

	@Test
	public void antivirusOfferFollowsInstalledPackages() {
		MainActivity activity = startMain();
		activity.findViewById(R.id.install).performClick();
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.beltetro", market.getDataString());

		PackageInfo pro = new PackageInfo();
		pro.packageName = Constants.AV_PACKAGE_NAME_PRO;
		shadowOf(activity.getPackageManager()).installPackage(pro);
		// Restarting the activity makes it check the installed packages again; once the pro
		// package is present the offer is hidden.
		main.pause().stop().start();
		assertEquals(View.GONE, activity.findViewById(R.id.getBelteTroContainer).getVisibility());
	}

	@Test
	public void websiteAndRateOpenTheirPages() {
		MainActivity activity = startMain();
		activity.findViewById(R.id.openWebsite).performClick();
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http", page.getData().getScheme());
		activity.findViewById(R.id.rateButton).performClick();
		assertEquals(Constants.MARKET_URI, shadowOf(activity).getNextStartedActivity().getDataString());
	}

	/** Opens DonateActivity from the main screen (which then stops), picks an amount and submits. */
	private DonateActivity donate(int amount) {
		MainActivity activity = startMain();
		activity.findViewById(R.id.donateButton).performClick();
		// The donation screen is started for a result, which returnToMain later delivers back.
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		DonateActivity donate = Robolectric.buildActivity(DonateActivity.class, intent).setup().get();
		// Stops the main screen as the system would when the donation screen covers it. The next
		// assertion checks that no service connection is left bound at that point.
		main.pause().stop();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
		((ComboBox) donate.findViewById(R.id.amounts)).setSelection(amount);
		donate.findViewById(R.id.submitDonation).performClick();
		return donate;
	}

	/** Lets the store's purchase screen answer, and hands its result back as the system does. */
	private String completePurchase(DonateActivity donate) throws Exception {
		// The request code DonateActivity used for the store's purchase intent; the result must
		// come back with it to be accepted.
		int request = shadowOf(donate).getLastIntentSenderRequest().requestCode;
		Intent checkout = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Activity store = Robolectric.buildActivity(
				com.android.vending.billing.InAppBillingCheckoutActivity.class, checkout).create().get();
		// Delivers the checkout activity's result code and intent to the donation screen as the
		// system would after the purchase screen closes.
		donate.onActivityResult(request, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
		return new JSONObject(shadowOf(store).getResultIntent().getStringExtra("INAPP_PURCHASE_DATA")).getString("purchaseToken");
	}

	private void returnToMain(DonateActivity donate) {
		main.get().onActivityResult(452, shadowOf(donate).getResultCode(), shadowOf(donate).getResultIntent());
		// start reruns the main screen's start-up path, where it reads the stored donation and
		// rebinds.
		main.start();
	}

	@Test
	public void paidDonationIsStoredAndHidesAds() throws Exception {
		startStore(PaidBillingService.class);
		DonateActivity donate = donate(3);
		String token = completePurchase(donate);
		// Consuming the token again through the store binder returns 8, which the assertion
		// message ties to DonateActivity having consumed it already.
		assertEquals("consumed already", 8, IInAppBillingService.Stub.asInterface(store).consumePurchase(3, donate.getPackageName(), token));
		assertTrue(donate.isFinishing());
		assertEquals(DonateActivity.RESULT_PURCHASED, shadowOf(donate).getResultCode());
		assertEquals(Constants.SKU_LIST[3], Settings.getInstance().get(Constants.DONATION_ID, null));

		returnToMain(donate);
		MainActivity activity = main.get();
		assertFalse(((AdView) activity.findViewById(R.id.adView)).isLoading());
		assertEquals(View.GONE, activity.findViewById(R.id.adViewContainer).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.donationAppreciation).getVisibility());
		// Exactly one binding, made again when the main screen started.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
	}

	@Test
	public void mismatchedPayloadIsUnverified() throws Exception {
		PaidBillingService.payloadOverride = "forged";
		startStore(PaidBillingService.class);
		DonateActivity donate = donate(0);
		completePurchase(donate);
		// The payload the store returned differs from the one sent, so the purchase is not
		// accepted and nothing is stored.
		assertEquals(DonateActivity.RESULT_UNVERIFIED, shadowOf(donate).getResultCode());
		assertFalse(Settings.getInstance().contains(Constants.DONATION_ID));
	}

	@Test
	public void unpaidPurchaseLeavesDonationOpen() throws Exception {
		startStore(InAppBillingService.class);
		DonateActivity donate = donate(1);
		completePurchase(donate);
		// The base store does not mark the purchase paid, so the screen stays open for another
		// try.
		assertFalse(donate.isFinishing());
		assertFalse(Settings.getInstance().contains(Constants.DONATION_ID));
	}

	@Test
	public void purchaseErrorReturnsMessage() {
		startStore(InAppBillingService.class);
		DonateActivity donate = donate(1);
		// A cancelled result with no data becomes RESULT_ERROR carrying a throwable message.
		donate.onActivityResult(shadowOf(donate).getLastIntentSenderRequest().requestCode, Activity.RESULT_CANCELED, null);
		assertEquals(DonateActivity.RESULT_ERROR, shadowOf(donate).getResultCode());
		assertNotNull(shadowOf(donate).getResultIntent().getStringExtra(DonateActivity.RESULT_FIELD_THROWABLE));
	}

	@Test
	public void noBillingServiceShowsNotSupported() {
		DonateActivity donate = donate(1);
		assertEquals(donate.getString(R.string.notSupported), ShadowToast.getTextOfLatestToast());
		// Without a bound store no purchase intent is ever launched.
		assertNull(shadowOf(donate).getLastIntentSenderRequest());
	}
}
