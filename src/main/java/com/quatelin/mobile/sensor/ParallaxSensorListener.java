package com.quatelin.mobile.sensor;

/**
 * Told by {@link ParallaxSensor} of the accumulated offsets and of the filtered gravity readings.
 */
public interface ParallaxSensorListener {

	public void onOrientationChanged(double x, double y);

	public void onRawData(double x, double y, double z, double roll, double pitch);
}
