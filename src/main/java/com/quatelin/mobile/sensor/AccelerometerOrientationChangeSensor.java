/*
 * Turns accelerometer events into a coarse device orientation and a rotation value, and pushes
 * each change to registered listeners. start and stop keep a shared request count, so several
 * callers share one sensor registration and the last stop unregisters it. All state is static: the
 * sensor callback reads the default device orientation fetched in start and writes
 * lastOrientation, lastRotation and lastOrientationDegree, which pushUpdate then reports to every
 * listener.
 */
package com.quatelin.mobile.sensor;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.quatelin.mobile.Device;
import com.quatelin.mobile.application.AndroidApplication;
import com.quatelin.mobile.debug.Debug;

import java.util.Vector;

public class AccelerometerOrientationChangeSensor {
   public static enum Orientation{LANDSCAPE,PORTRAIT};
   /**
    * Only every SAMPLE_RATE-th sensor event is processed; with 2, every second event is used and
    * the others just advance the counter.
    */
   private static final int SAMPLE_RATE = 2;
   private static Vector<AccelerometerOrientationChangeListener> listeners = new Vector<AccelerometerOrientationChangeListener>();
   private static int defaultDeviceOrientation = 0;
   private static int runRequests = 0;
   private static boolean registered = false;
   private static SensorManager sensorManager = null;
   private static Orientation lastOrientation = Orientation.PORTRAIT;
   private static int lastRotation = 0;
   /**
    * -1 marks that no reading has been processed yet; pushUpdate reports it as 0.
    */
   private static int lastOrientationDegree = -1;
   
   private static SensorEventListener orientationListener = new SensorEventListener() {
      int count = 0;
      int orientation = 0;         
      
      @Override
      public void onAccuracyChanged(Sensor sensor, int accuracy) {
              
      }

      @Override
      public void onSensorChanged(SensorEvent event) {
         count++;
         
         if (count >= SAMPLE_RATE){ 
            count = 0;
            orientation = SensorUtils.calculateDeviceOrientation(event);
            
            // On landscape-default devices, readings of 90 and -90 are negated before any
            // comparison below; 0 and 180 pass unchanged.
            if (defaultDeviceOrientation == Configuration.ORIENTATION_LANDSCAPE
                  && (orientation == 90 || orientation == -90))
               orientation *= -1;

            //Calculate the new rotation, may be mixed with orientation. 
            if (orientation != lastOrientationDegree) {
               
            	// -180 matches none of these branches, so lastRotation keeps its previous value
            	// for it. Example on a landscape-default device with a raw reading of 90: it
            	// became -90 above, maps here to 90, and is negated back to -90 below, with
            	// lastOrientation PORTRAIT; a portrait-default device reading 90 gets -90 and
            	// LANDSCAPE.
            	if (orientation == 90) {
					lastRotation = -90;
				} else if (orientation == -90) {
					lastRotation = 90;
				} else if (orientation == 180) {
					lastRotation = 180;
				} else if (orientation == 0) {
					lastRotation = 0;
				}
            	//DEFAULT ORIENTATION IS LANDSCAPE (TABLET)
            	if (defaultDeviceOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            		if (orientation == 0 || orientation == 180 || orientation == -180) {
            			lastOrientation = Orientation.LANDSCAPE;
            		} else {
            			lastOrientation = Orientation.PORTRAIT;
            		}
            		if (orientation == 90 || orientation == -90) {
           				lastRotation = lastRotation * -1;
           			}
            	}
            	else {
            		//DEFAULT ORIENTATION IS PORTRAIT (PHONE).
            		if (orientation == 0 || orientation == 180 || orientation == -180) {
            			lastOrientation = Orientation.PORTRAIT;
            		} else {
            			lastOrientation = Orientation.LANDSCAPE;
            		}
            	}            
            	
            	//First run,
            	if (lastOrientationDegree == -1)
            		lastOrientationDegree = orientation;
            	
            	
               //PUSH Events           
               pushUpdate(orientation);
               // Set only after pushUpdate, so listeners receive the previous degree alongside the
               // new one; on the very first reading both are equal because of the assignment just
               // above.
               lastOrientationDegree = orientation;
            }          
         }         
      }
      
   };

   /**
    * Each call counts one request; the SensorManager and default device orientation are looked up
    * only once, and the listener is registered at normal delay only while not already registered.
    */
   public static void start() {      
      runRequests ++;
      
      if (!registered) {
    	  
         if (sensorManager == null) {
            sensorManager = (SensorManager) AndroidApplication.getContext().getSystemService(Context.SENSOR_SERVICE);
            defaultDeviceOrientation = Device.getDeviceDefaultOrientation(AndroidApplication.getContext());
         }
         sensorManager.registerListener(orientationListener, 
               sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
         registered = true;
      }
   }
   
   /**
    * The count never goes below zero, so extra stops are ignored; the stop that brings it to zero
    * unregisters.
    */
   public static void stop() {
	   if (runRequests != 0){
        runRequests --;
        
        if (runRequests <= 0)
           forceStop();
	   }
   }  
   
   /**
    * Unregisters immediately without touching runRequests, so a later start registers again while
    * earlier requests stay counted.
    */
   public static void forceStop(){
      sensorManager.unregisterListener(orientationListener);
      registered = false;
   }
   
   public static void addOrientationChangeListener(AccelerometerOrientationChangeListener listener) {
      listeners.add(listener);
   }
   
   public static void removeOrientationChangeListener(AccelerometerOrientationChangeListener listener) {
      listeners.remove(listener);
   }
   
   /**
    * Re-sends the current state; previous and new degree are both lastOrientationDegree here.
    */
   public static void pushUpdate() {
      pushUpdate(lastOrientationDegree);
   }
   
   /**
    * Listeners are called in the order they were added; a -1 degree in either position is reported
    * as 0.
    */
   private static void pushUpdate(int orientation) {
      Debug.log("LASTROTATION: "+lastRotation);
      
      for (AccelerometerOrientationChangeListener listener : listeners) {
         listener.onOrientationChanged(lastOrientation, 
               (lastOrientationDegree == -1 ? 0 : lastOrientationDegree), 
                     (orientation == -1 ? 0 : orientation), lastRotation);
      }
   }
}
