/*
 * Starts the app's launcher activity under Robolectric and prints the visible screen as an
 * indented tree. It asks the package manager for launcher activities in the app's package, takes
 * the first match and builds it with the same intent. Each visible view is printed with its class,
 * resource id and text, indented by depth.
 */
package com.beltetro.testvirus;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric, as the launcher would, and prints the main screen.
 * Not part of the test suite: run it with mvn -q test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// get(0) takes the first launcher activity and throws if the manifest declares none.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
		Class<? extends Activity> activityClass = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(activityClass, launcher.setClassName(info.activityInfo.packageName,
				info.activityInfo.name)).setup().get();
		System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
		System.out.println("Screen: " + activity.getClass().getName());
		print(activity.getWindow().getDecorView(), "  ");
	}

	private static void print(View view, String indent) {
		// A view that is not shown is skipped along with all of its children.
		if (!view.isShown()) {
			return;
		}
		String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		// Views with neither an id nor text are not printed, but their children are still visited.
		if (!id.isEmpty() || !text.isEmpty()) {
			System.out.println(indent + view.getClass().getSimpleName() + id + text);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
