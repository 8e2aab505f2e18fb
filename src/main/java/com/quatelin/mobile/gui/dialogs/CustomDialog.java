package com.quatelin.mobile.gui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * A floating dialog activity that shows a view built by its caller. One dialog is shown at a time:
 * instance is the one shown, and getId() tells the caller's id for it.
 */
public class CustomDialog extends Activity {

	public static final String EXTRA_SHORT_TOUCH = "isShortTouch";

	public static CustomDialog instance = null;

	private static int id = 0;

	private static View pendingContent = null;

	public static void setId(int dialogId) {
		id = dialogId;
	}

	public static int getId() {
		return id;
	}

	/**
	 * Shows content in a new dialog over activity. With isShortTouch, a touch outside the dialog
	 * closes it.
	 */
	public static void show(Activity activity, View content, boolean isShortTouch) {
		pendingContent = content;
		Intent intent = new Intent(activity, CustomDialog.class);
		intent.putExtra(EXTRA_SHORT_TOUCH, isShortTouch);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setFinishOnTouchOutside(getIntent().getBooleanExtra(EXTRA_SHORT_TOUCH, false));

		View content = pendingContent;
		pendingContent = null;
		if (content == null) {
			finish();
			return;
		}
		setContentView(content);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (instance == this) {
			instance = null;
		}
	}
}
