/*
 * Checks whether a package is installed by asking the PackageManager for its info; the
 * NameNotFoundException for an unknown name means false.
 */
package com.quatelin.mobile.application;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Questions about the applications installed on the device.
 */
public class AndroidApplicationInspector {

	public static boolean isPackageInstalled(String packageName, Context context) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
