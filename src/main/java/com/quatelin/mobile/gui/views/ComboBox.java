package com.quatelin.mobile.gui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A drop-down that lets the user pick one of its entries (android:entries in XML).
 */
public class ComboBox extends Spinner {

	public ComboBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getSelectedIndex() {
		return getSelectedItemPosition();
	}
}
