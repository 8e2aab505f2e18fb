/*
 * Tracks gravity-sensor tilt and turns its changes into accumulated x/y offsets, one pair per
 * listener, for parallax effects. Each event is low-pass filtered, normalized and converted to
 * roll and pitch in degrees; the change since the previous event is scaled by each listener's own
 * sensitivity and added to that listener's running offsets. start and stop share a request count
 * so the sensor stays registered while any caller needs it.
 */
package com.quatelin.mobile.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.quatelin.mobile.debug.Debug;

import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.Vector;

public class ParallaxSensor {
	private static final int INTENSITY_TOP = 180;
	private static final int INTENSITY_BOTTOM = -180;
	/**
	 * Smoothing weight: each reading contributes 20%, so starting from gX 0, a reading of 9.8
	 * gives 1.96 after one event.
	 */
	private static final double gravityFilterK = .8;
	private static final DecimalFormat format = new DecimalFormat("###.###");
	private static Vector<InternalListener> listeners = new Vector<InternalListener>();
	private static SensorManager sensorManager = null;
	private static Sensor gravitySensor = null;
	private static int runRequests = 0;
	private static boolean registered = false;
	private static double gX = 0;
	private static double gY = 0;
	private static double gZ = 0;
	private static double roll = 0;
	private static double pitch = 0;		
	private static double lastRoll = 0;	
	private static double lastPitch = 0;
	private static double gSum = 0;
	private static double dgX = 0;
	private static double dgY = 0;
	private static double lastGY =0;
	private static double lastGX = 0;
	private static double lastGZ = 0;
	/**
	 * Default for listeners added without a sensitivity; it is copied when addListener is called,
	 * so later changes leave existing listeners alone.
	 */
	private static double sensitivity = 3;
	
	private static SensorEventListener gravityListener = new SensorEventListener() {

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// Low-pass filter the raw gravity readings
			gX = ((gX * gravityFilterK) + ((1d - gravityFilterK) * event.values[0]));
			gY = ((gY * gravityFilterK) + ((1d - gravityFilterK) * event.values[1]));
			gZ = ((gZ * gravityFilterK) + ((1d - gravityFilterK) * event.values[2]));
			
			roll = Math.atan2(gX, gZ) * 180 / Math.PI;
            pitch = Math.atan2(gY, Math.sqrt(gX * gX + gZ * gZ)) * 180 / Math.PI;		
			
			gSum = Math.sqrt((gX*gX) + (gY*gY) + (gZ*gZ));
			
			// Scales the filtered vector to unit length, skipping the division when all components
			// are zero; the scaled values stay in gX, gY and gZ and feed the next filter step.
			if (gSum != 0){
				gX /= gSum;
				gY /= gSum;
				gZ /= gSum;
			}

			if (gZ < 0)
				gZ = gZ * -1;
			
			// With gZ made non-negative and clamped to at least 0.07, the atan2 denominator stays
			// positive, so roll for a unit vector stays within about -86 to 86 degrees, since
			// atan2(1, 0.07) is about 86.
			if (gZ < .07)
				gZ = .07;
			
			if (gZ != 0){
	            roll = Math.atan2(gX, gZ) * 180 / Math.PI;
			}
			
            
            pitch = Math.sqrt(gX * gX + gZ * gZ);
            
            if (pitch != 0)
            	pitch = Math.atan2(gY, pitch) * 180 / Math.PI;
            
			// Only changes are passed on; lastRoll and lastPitch start at 0, so the first event's
			// delta is the whole current roll and pitch.
			dgX = roll - lastRoll;
			dgY = pitch - lastPitch;
			
			lastRoll = roll;
			lastPitch = pitch;			
					
			
			for (InternalListener listener : listeners) {
				// x grows with roll and y shrinks with pitch; a roll change of 2 degrees at
				// sensitivity 3 moves ix by 6.
				listener.ix += (dgX * listener.sensitivity);
				listener.iy -= (dgY * listener.sensitivity);
				listener.listener.onOrientationChanged (listener.ix, listener.iy);
				listener.listener.onRawData(gX, gY, gZ, roll, pitch);
			}
		}
		
	};
	
	/**
	 * Registers at the fastest sensor rate when not yet registered; otherwise the call only raises
	 * the count.
	 */
	public static void start(Context context) {
		runRequests ++;
		
		if (!registered) {
			sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
			gravitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
			
			sensorManager.registerListener(gravityListener, gravitySensor, SensorManager.SENSOR_DELAY_FASTEST);
			registered = true;
			Debug.log("ParallaxSensor Started");
		}	
	}
	
	public static void stop(){
		if (runRequests != 0){
			runRequests --;
			if (runRequests <= 0)
				forceStop();
		}
	}
	
	public static void setSensitivity(double sense) {
		sensitivity = sense;
	}
	
	public static double getSensitivity(){
		return sensitivity;
	}
	
	public static void addListener(ParallaxSensorListener listener) {
		addListener(listener, sensitivity);
	}
	
	public static void addListener(ParallaxSensorListener listener, double sensitivity) {
		listeners.add(new InternalListener(listener, sensitivity));
	}
	
	/**
	 * Matches by identity and removes every wrapper of that listener, dropping its accumulated
	 * offsets.
	 */
	public static void removeListener(ParallaxSensorListener listener) {
		for (Iterator<InternalListener> it = listeners.iterator(); it.hasNext();) {
			InternalListener l = it.next();
			if (l.listener == listener)
				it.remove();
		}
	}
	
	public static void forceStop(){
		Debug.log("ParallaxSensor stopped");
		sensorManager.unregisterListener(gravityListener);
		registered = false;
	}
	
	/**
	 * Pairs a listener with its own sensitivity and running offsets ix and iy, which start at 0 on
	 * each add.
	 */
	private static class InternalListener {
		public ParallaxSensorListener listener = null;
		public double sensitivity = ParallaxSensor.sensitivity;
		public double ix = 0;
		public double iy = 0;
		
		public InternalListener(ParallaxSensorListener l, double s) {
			listener = l;
			sensitivity = s;
		}
	}
	
}
