package com.quatelin.mobile.sensor;

import android.hardware.SensorEvent;

/**
 * Helpers for reading sensor events.
 */
public class SensorUtils {

	/**
	 * Reads the device orientation from an accelerometer event: the axis that carries most of the
	 * gravity decides it. Upright is 0, upside down 180, turned onto its right edge (gravity along
	 * +x) 90 and onto its left edge -90.
	 * 
	 * @param event an accelerometer event
	 * @return 0, 90, -90 or 180
	 */
	public static int calculateDeviceOrientation(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];

		if (Math.abs(y) >= Math.abs(x)) {
			return y >= 0 ? 0 : 180;
		}
		return x > 0 ? 90 : -90;
	}
}
