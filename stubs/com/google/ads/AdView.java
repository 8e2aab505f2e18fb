/*
 * Stand-in for the ads service's banner view (com.google.ads.AdView), which no package registry
 * serves. It is a plain view inflated from XML that shows no ads; stopLoading stops nothing but
 * is recorded.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

	private boolean loading = true;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void stopLoading() {
		loading = false;
	}

	public boolean isLoading() {
		return loading;
	}
}
