/*
 * Static Android user-interface helpers. Screen size, density and DPI are read once in a static
 * initializer and kept in public fields. The other helpers are standalone: hiding the soft
 * keyboard, showing an OK-only alert on the UI thread, sliding a view by changing its left margin,
 * alpha fades and finding a view's bounds on screen. The slide runs a background thread that posts
 * each margin change through the supplied Handler.
 */
package com.quatelin.mobile.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;

import com.quatelin.gui.DialogResponseListener;
import com.quatelin.mobile.application.AndroidApplication;
import com.quatelin.mobile.debug.Debug;

public class GuiMobileUtils {

    // screen metrics, computed once when the class is loaded
    public static int screenHeight;

    public static int screenWidth;

    /**
     * The two final fields are assigned only in the static block below, so they hold one snapshot
     * taken when the class is first used.
     */
    public static final int screenDpi;

    public static final float screenDensityMultiplier;

    static {
        android.util.DisplayMetrics metrics = new android.util.DisplayMetrics();
        // If the window manager lookup throws, rotation stays at ROTATION_0 and the metrics keep
        // their freshly constructed values, so the fields below are still assigned.
        int rotation = Surface.ROTATION_0;
        try {
            WindowManager window = (WindowManager) AndroidApplication.getContext().getSystemService(Activity.WINDOW_SERVICE);
            window.getDefaultDisplay().getMetrics(metrics);
            rotation = window.getDefaultDisplay().getRotation();
        }
        catch(Exception e) {
            Log.w("WARNING", "Problem obtaining window manager to get device screen metrics");
        }

        // At 90 or 270 degrees the display reports its width and height swapped. They are swapped
        // back so that screenHeight and screenWidth describe the unrotated display whatever the
        // rotation is.
        switch(rotation) {
        case Surface.ROTATION_90:
        case Surface.ROTATION_270:
            screenHeight = metrics.widthPixels;
            screenWidth = metrics.heightPixels;
            break;
        default:
            screenHeight = metrics.heightPixels;
            screenWidth = metrics.widthPixels;
        }

        screenDpi = metrics.densityDpi;
        screenDensityMultiplier = metrics.density;

        Debug.log("Screen Height: " + screenHeight + " Width: " + screenWidth + " DPI: " + screenDpi
                + " Density-X: " + screenDensityMultiplier);
    }

    public static void hideSoftKeyboard(Activity activity) {

        // Any failure is swallowed silently. For example, getCurrentFocus returns null when no
        // view has focus, and the method then returns without hiding anything.
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
        catch(Exception e) {
        }
    }

    public static void showPopupMessage(Activity activity, String message) {
        showPopupMessage(activity, null, message);
    }

    public static void showPopupMessage(Activity activity, String title, String message) {
        showPopupMessage(activity, title, message, null);
    }

    /**
     * The listener gets the button id the platform passes for the OK button. A cancel, such as the
     * back key, is reported as BUTTON_NEGATIVE. The second argument is always null, and a null
     * listener means the dialog just closes.
     */
    public static void showPopupMessage(final Activity activity, final String title, final String msg, final DialogResponseListener listener) {

        // The dialog is built and shown on the activity's UI thread, so this method may be called
        // from any thread.
        activity.runOnUiThread(new Runnable() {
            public void run() {

                DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(listener != null)
                            listener.onDialogResponse(which, null);
                    }
                };

                DialogInterface.OnCancelListener cCallback = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(listener != null)
                            listener.onDialogResponse(DialogInterface.BUTTON_NEGATIVE, null);
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setPositiveButton(android.R.string.ok, callback);
                builder.setOnCancelListener(cCallback);
                if(title != null)
                    builder.setTitle(title);
                builder.setMessage(msg);
                builder.create().show();

            }

        });
    }

    public static void animateHorizontally(int left, int right, int duration, Handler handler, View v)
            throws Exception {

        final int start = left;
        final int end = right;
        final Handler h = handler;
        ViewGroup.LayoutParams p = v.getLayoutParams();

        // The check runs before any thread starts, so a view without margin parameters fails at
        // once and nothing is animated.
        if(!(p instanceof ViewGroup.MarginLayoutParams)) {
            throw new Exception("Cannot animate a View unless it's parameters are of type ViewGroup.MarginLayoutParams");
        }

        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) p;

        final View view = v;

        // The duration is the pause after each one-pixel step, not the total time. Going from left
        // 0 to right 100 with duration 5 takes 101 steps, about half a second. Zero or negative
        // values become 1 ms.
        final int sleep = duration <= 0 ? 1 : duration;

        new Thread() {
            public void run() {

                // The ascending loop includes end but the descending loop stops one step before
                // it. The final post after the loops sets the margin to end in both cases.
                if(start < end) {
                    for(int i = start; i <= end; i++) {
                        final int j = i;

                        // Each margin change is posted to the Handler instead of being applied
                        // here, because this loop runs on a background thread and layout changes
                        // must happen on the Handler's thread.
                        h.post(new Runnable() {
                            public void run() {
                                params.leftMargin = j;
                                view.requestLayout();
                            }
                        });
                        try {
                            Thread.sleep(sleep);
                        }
                        catch(Exception e) {
                        }

                    }
                }
                else {
                    for(int i = start; i > end; i--) {
                        final int j = i;
                        h.post(new Runnable() {
                            public void run() {
                                params.leftMargin = j;
                                view.requestLayout();
                            }
                        });
                        try {
                            Thread.sleep(sleep);
                        }
                        catch(Exception e) {
                        }

                    }
                }

                h.post(new Runnable() {
                    public void run() {
                        params.leftMargin = end;
                        view.requestLayout();
                    }
                });

            }
        }.start();
    }

    /**
     * Fades the parameter View away for a specified duration
     * 
     * @param view
     * @param duration
     */
    public static void fadeAway(View view, int duration) {
        // setFillAfter keeps the final alpha on screen after the animation ends. The view's
        // visibility is not changed, so a faded-out view still occupies its space.
        AlphaAnimation alpha = new AlphaAnimation(1, 0);
        alpha.setDuration(duration);
        alpha.setFillAfter(true);
        view.startAnimation(alpha);
    }

    /**
     * Transitions a view that is essentially faded away into a View that is visible
     */
    public static void fadeTo(View view, int duration) {
        AlphaAnimation alpha = new AlphaAnimation(0, 1);
        alpha.setDuration(duration);
        alpha.setFillAfter(true);
        view.startAnimation(alpha);
    }

    /**
     * Transitions from one alpha value to another
     * 
     * @param view
     * @param duration
     * @param fromAlpha
     * @param toAlpha
     */
    public static void fadeTo(View view, int duration, final float fromAlpha, final float toAlpha) {
        AlphaAnimation alpha = new AlphaAnimation(fromAlpha, toAlpha);
        alpha.setDuration(duration);
        alpha.setFillAfter(true);
        view.startAnimation(alpha);
    }

    /**
     * Finds the absolute locations of a View
     * 
     * @param v
     * @return
     */
    public static Rect locateView(View v) {
        // Returns null for a null view or if getLocationOnScreen throws a NullPointerException.
        // Otherwise the rectangle is the screen position plus the current size: a 100 by 50 view
        // at (10, 20) gives left 10, top 20, right 110, bottom 70.
        if(v != null) {
            int location[] = new int[2];
            try {
                v.getLocationOnScreen(location);
            }
            catch(NullPointerException npe) {
                return null;
            }
            Rect rect = new Rect();
            rect.left = location[0];
            rect.top = location[1];
            rect.right = rect.left + v.getWidth();
            rect.bottom = rect.top + v.getHeight();
            return rect;
        }
        return null;
    }
}
