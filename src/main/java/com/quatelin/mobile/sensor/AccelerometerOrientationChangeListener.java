package com.quatelin.mobile.sensor;

import com.quatelin.mobile.sensor.AccelerometerOrientationChangeSensor.Orientation;

/**
 * Told by {@link AccelerometerOrientationChangeSensor} when the device is turned.
 */
public interface AccelerometerOrientationChangeListener {

	/**
	 * @param orientation the orientation the device is now held in
	 * @param oldDegree the previous device orientation in degrees
	 * @param newDegree the new device orientation in degrees (0, 90, -90 or 180)
	 * @param degree2Change the rotation to apply to keep content upright
	 */
	public void onOrientationChanged(Orientation orientation, int oldDegree, int newDegree, int degree2Change);
}
