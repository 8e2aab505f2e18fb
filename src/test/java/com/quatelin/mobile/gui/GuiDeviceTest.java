/*
 * Tests GuiMobileUtils popups, view location, fading and soft keyboard handling; DimensionUtils
 * size matching; and Device vibration, email accounts and default orientation. Dialog work is
 * posted to the main looper, so the looper is idled before each dialog is looked up or checked.
 */
package com.quatelin.mobile.gui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.quatelin.gui.DialogResponseListener;
import com.quatelin.gui.Dimension;
import com.quatelin.mobile.Device;
import com.quatelin.mobile.utils.DimensionUtils;
import com.quatelin.mobile.utils.DimensionUtils.SizeMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GuiDeviceTest {

	@Test
	public void popupsReportTheirButtonAndViewsAreLocated() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		// The screen size fields are expected to be set once an activity exists.
		assertTrue(GuiMobileUtils.screenWidth > 0 && GuiMobileUtils.screenHeight > 0);
		final List<Integer> answers = new ArrayList<Integer>();
		DialogResponseListener listener = new DialogResponseListener() {
			public void onDialogResponse(int which, Exception ex) { answers.add(which); }
		};
		GuiMobileUtils.showPopupMessage(activity, "Title", "Body", listener);
		// Idling the looper shows the posted dialog before the latest one is fetched.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Body", shadowOf(dialog).getMessage());
		// Clicking reports BUTTON_POSITIVE. Cancelling the second dialog is reported as
		// BUTTON_NEGATIVE, giving the two-entry list checked below.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		GuiMobileUtils.showPopupMessage(activity, "Title", "Body", listener);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE), answers);

		View view = new View(activity);
		activity.setContentView(view);
		// After layout at 30x20, locateView returns a rect 30 wide; for a null view it returns
		// null.
		view.layout(0, 0, 30, 20);
		assertEquals(30, GuiMobileUtils.locateView(view).width());
		assertNull(GuiMobileUtils.locateView(null));
		// fadeAway is expected to attach an animation to the view.
		GuiMobileUtils.fadeAway(view, 10);
		assertNotNull(view.getAnimation());

		EditText field = new EditText(activity);
		activity.setContentView(field);
		field.requestFocus();
		shadowOf(activity).setCurrentFocus(field); // Robolectric's activity reports only this
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is shown first so that hiding it has a visible effect to check.
		imm.showSoftInput(field, 0);
		assertTrue(shadowOf(imm).isSoftInputVisible());
		GuiMobileUtils.hideSoftKeyboard(activity);
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}

	@Test
	public void optimalSizesFallBack() {
		// GREATERTHAN_NEAREST for 640x480 picks 800x600, the smallest above it. For 2000x2000
		// nothing is larger, so the largest, 1280x720, is used.
		Dimension[] sizes = { new Dimension(320, 240), new Dimension(800, 600), new Dimension(1280, 720) };
		assertSame(sizes[1], DimensionUtils.getOptimalSize(SizeMode.GREATERTHAN_NEAREST, sizes, new Dimension(640, 480)));
		assertSame(sizes[2], DimensionUtils.getOptimalSize(SizeMode.GREATERTHAN_NEAREST, sizes, new Dimension(2000, 2000)));
		// LESSTHAN_NEAREST for 10x10 has nothing below and falls back to the smallest, 320x240.
		// For 900x700 it picks 800x600. EXACT with no match gives null.
		assertSame(sizes[0], DimensionUtils.getOptimalSize(SizeMode.LESSTHAN_NEAREST, sizes, new Dimension(10, 10)));
		assertSame(sizes[1], DimensionUtils.getOptimalSize(SizeMode.LESSTHAN_NEAREST, sizes, new Dimension(900, 700)));
		assertNull(DimensionUtils.getOptimalSize(SizeMode.EXACT, sizes, new Dimension(640, 480)));
	}

	@Test
	public void deviceVibratesAndListsAccounts() {
		Context context = Robolectric.setupActivity(Activity.class);
		Device.makeVibrate(context);
		// One vibration of 125 ms is expected.
		assertEquals(125, shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		shadowOf(AccountManager.get(context)).addAccount(new Account("me@example.org", "mail"));
		shadowOf(AccountManager.get(context)).addAccount(new Account("nickname", "game"));
		// Only the first account is returned; the second differs both in name, which has no @, and
		// in type.
		assertEquals(Arrays.asList("me@example.org"), Device.getEmailAccounts(context));
		assertEquals(Configuration.ORIENTATION_PORTRAIT, Device.getDeviceDefaultOrientation(context));
	}
}
