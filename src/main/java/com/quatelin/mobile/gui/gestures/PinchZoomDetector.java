package com.quatelin.mobile.gui.gestures;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Turns touch events into pinch zoom levels and taps for a {@link PinchZoomListener}.
 */
public class PinchZoomDetector {

	private ScaleGestureDetector scaleDetector;

	private GestureDetector tapDetector;

	public PinchZoomDetector(Context context, final PinchZoomListener listener) {
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				listener.onScaleFactor(detector.getScaleFactor());
				return true;
			}
		});
		tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if (!scaleDetector.isInProgress()) {
					listener.onClick();
				}
				return true;
			}
		});
	}

	/**
	 * Feeds a touch event to the detectors.
	 * 
	 * @param event
	 * @return true: every event is consumed
	 */
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		if (event.getPointerCount() == 1) {
			tapDetector.onTouchEvent(event);
		}
		return true;
	}
}
