/*
 * Feeds built sensor events through Robolectric's SensorManager shadow into the orientation
 * sensor, the parallax view manager and the parallax sensor. setUp resets the static fields of
 * both sensor classes by reflection, so each test starts unregistered. send builds an event with
 * three values and delivers it to the listeners registered with the shadow manager. The tests
 * check which orientation changes are reported, how parallax moves and resets views, and that a
 * missing gravity sensor gives no events.
 */
package com.quatelin.mobile.sensor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.quatelin.mobile.sensor.AccelerometerOrientationChangeSensor.Orientation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SensorTest {

	private SensorManager manager;

	@Before
	public void setUp() {
		// the sensors are process-wide singletons: forget the previous test's sensor manager
		ReflectionHelpers.setStaticField(AccelerometerOrientationChangeSensor.class, "sensorManager", null);
		ReflectionHelpers.setStaticField(AccelerometerOrientationChangeSensor.class, "registered", false);
		// These static values are the state each test starts from.
		ReflectionHelpers.setStaticField(AccelerometerOrientationChangeSensor.class, "lastOrientationDegree", -1);
		ReflectionHelpers.setStaticField(AccelerometerOrientationChangeSensor.class, "lastRotation", 0);
		ReflectionHelpers.setStaticField(ParallaxSensor.class, "registered", false);
		// The manager is fetched after the reset so that it comes from this test's application.
		manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	/**
	 * Uses the registered sensor of that type when there is one. Otherwise it builds a fresh
	 * shadow sensor just so the event can be built. No listener is registered for that sensor, so
	 * nothing receives the event.
	 */
	private void send(int type, float x, float y, float z) {
		Sensor sensor = manager.getDefaultSensor(type);
		if (sensor == null) sensor = ShadowSensor.newInstance(type);
		SensorEvent event = SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] { x, y, z }).build();
		shadowOf(manager).sendSensorEventToListeners(event, sensor);
	}

	@Test
	public void reportsOrientationChanges() {
		shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		final List<String> changes = new ArrayList<String>();
		AccelerometerOrientationChangeListener listener = new AccelerometerOrientationChangeListener() {
			public void onOrientationChanged(Orientation o, int oldDegree, int newDegree, int rotation) {
				changes.add(o + " " + oldDegree + " " + newDegree + " " + rotation);
			}
		};
		AccelerometerOrientationChangeSensor.addOrientationChangeListener(listener);
		AccelerometerOrientationChangeSensor.start();
		// Each reading is sent twice, and the expected result still lists one change per pose, so
		// repeated readings add no reports.
		for (int i = 0; i < 2; i++) send(Sensor.TYPE_ACCELEROMETER, 9.8F, 0, 0);
		for (int i = 0; i < 2; i++) send(Sensor.TYPE_ACCELEROMETER, 0, -9.8F, 0);
		// The readings sent after stop must not be reported, so the expected list keeps only two
		// entries.
		AccelerometerOrientationChangeSensor.stop();
		send(Sensor.TYPE_ACCELEROMETER, 0, 9.8F, 0);
		send(Sensor.TYPE_ACCELEROMETER, 0, 9.8F, 0);
		AccelerometerOrientationChangeSensor.removeOrientationChangeListener(listener);
		// x = 9.8 gives LANDSCAPE at 90 degrees with rotation -90. The following y = -9.8 gives
		// PORTRAIT at 180, with the old degree 90 carried over from the first change.
		assertEquals("[LANDSCAPE 90 90 -90, PORTRAIT 90 180 180]", changes.toString());
	}

	@Test
	public void parallaxMovesViewsAndStopResetsOnlyWhenAsked() {
		shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY));
		Activity activity = Robolectric.setupActivity(Activity.class);
		FrameLayout layout = new FrameLayout(activity);
		View view = new View(activity);
		layout.addView(view);
		activity.setContentView(layout);
		ParallaxViewManager parallax = new ParallaxViewManager(2, false);
		parallax.addView(view);
		parallax.start(activity);
		// Runs the work start posted to the main looper before any event is sent.
		shadowOf(Looper.getMainLooper()).idle();
		// A gravity reading with x = 5 is expected to shift the view to a positive X.
		send(Sensor.TYPE_GRAVITY, 5, 0, 5);
		float moved = view.getX();
		assertTrue(moved > 0);
		// stop(false) must leave the view where the last event put it.
		parallax.stop(false);
		assertEquals(moved, view.getX(), 0.001);
		// Starts again so that the second stop has an active manager to reset.
		parallax.start(activity);
		shadowOf(Looper.getMainLooper()).idle();
		parallax.stop(true);
		// stop(true) puts the view back at X = 0.
		assertEquals(0, view.getX(), 0.001);
	}

	@Test
	public void aMissingSensorGivesNoEvents() {
		final List<Double> offsets = new ArrayList<Double>();
		ParallaxSensorListener listener = new ParallaxSensorListener() {
			public void onOrientationChanged(double x, double y) { offsets.add(x); }
			public void onRawData(double x, double y, double z, double roll, double pitch) {}
		};
		ParallaxSensor.addListener(listener);
		// No gravity sensor was added in this test, so start has nothing to register with.
		ParallaxSensor.start(RuntimeEnvironment.getApplication());
		send(Sensor.TYPE_GRAVITY, 5, 0, 5);
		ParallaxSensor.stop();
		ParallaxSensor.removeListener(listener);
		assertTrue(offsets.isEmpty());
	}
}
