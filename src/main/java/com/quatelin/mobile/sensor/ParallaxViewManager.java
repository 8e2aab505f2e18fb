/*
 * Moves a set of views by the offsets ParallaxSensor reports, relative to each view's layout
 * position. start registers this manager's listener and re-captures view positions, the listener
 * shifts every view whose position is known, and stop removes the listener and can move views
 * back.
 */
package com.quatelin.mobile.sensor;

import android.content.Context;
import android.os.Build;
import android.view.View;

import com.quatelin.mobile.debug.Debug;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class ParallaxViewManager {
	
	private float sensitivity = 2;
	/**
	 * When true, offsets are negated: with baseX 100 and x 6 the view goes to 94 instead of 106.
	 */
	private boolean reverse = true;
	
	private List<ParallaxView> views = new Vector<ParallaxView>();

	private ParallaxSensorListener listener = new ParallaxSensorListener (){

		@Override
		public void onOrientationChanged(double x, double y) {
			if (reverse) {
				for (ParallaxView view : views) {
					if (view.ready) {
						// setX sets the translation to the value minus getLeft(), and baseX came
						// from getLeft(), so the view ends up translated by exactly the offset.
						view.view.setX((float)(view.baseX + x *-1));
						view.view.setY((float)(view.baseY + y *-1));
					}
				}				
			}
			else {
				for (ParallaxView view : views) {
					if (view.ready) {
						view.view.setX((float)(view.baseX + x));
						view.view.setY((float)(view.baseY + y));						
					}
				}
			}		
			
		}

		@Override
		public void onRawData(double x, double y, double z, double roll,
				double pitch) {
			
		}
		
	};
	
	public ParallaxViewManager() {}
	
	public ParallaxViewManager(float sensitivity) {
		setSensitivity(sensitivity);
	}
	
	public ParallaxViewManager(float sensitivity, boolean reverse) {
		setSensitivity(sensitivity);
		setReverse(reverse);
	}
	
	public float getSensitivity() {
		return sensitivity;
	}
	
	/**
	 * Read only when start registers the listener; a change while running takes effect at the next
	 * start.
	 */
	public void setSensitivity(float sensitivity) {
		this.sensitivity = sensitivity;
	}
	
	public boolean isReverse() {
		return reverse;
	}
	
	public void setReverse(boolean reverse) {
		this.reverse = reverse;
	}
	
	/**
	 * setX and setY need API 11, so older devices start the sensor without a listener. Each start
	 * adds a fresh wrapper, so offsets begin again from zero.
	 */
	public void start(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			ParallaxSensor.addListener(listener, sensitivity);
		
		for (ParallaxView view : views) {
			view.prepare();
		}			
		
		ParallaxSensor.start(context);	
	}
	
	public void stop() {
		stop(true);
	}
	
	public void stop(boolean reset) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			ParallaxSensor.removeListener(listener);
		ParallaxSensor.stop();
		// Zero offset puts every ready view back at its base position. Below API 11 the views were
		// never moved, and setX/setY do not exist there.
		if (reset && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			listener.onOrientationChanged(0, 0);
	}
	
	public void addView(View view) {
		views.add(new ParallaxView(view));
	}
	
	/**
	 * Removes every entry wrapping this exact view, compared by identity.
	 */
	public void removeView(View view) {
		for (Iterator<ParallaxView> it = views.iterator(); it.hasNext();) {
			ParallaxView l = it.next();
			if (l.view == view)
				it.remove();
		}		
	}
	
	public void removeAllViews() {
		views.clear();
	}
	
	static class ParallaxView {
		public View view;
		public int baseX;
		public int baseY;
		/**
		 * Stays false until the posted read of the layout position has run; the listener skips the
		 * view until then.
		 */
		public boolean ready = false;
		
		public ParallaxView(View view) {
			this.view = view;
			prepare();
		}
		
		public void prepare() {
			ready = false;
			
			// The position is read from a Runnable queued on the view rather than immediately, and
			// calling prepare again refreshes it.
			view.post(new Runnable() {
				
				@Override
				public void run() {
					baseX = view.getLeft();
					baseY = view.getTop();
					Debug.log("VIEW BASE: "+baseX+" x "+baseY);
					ready = true;
				}
			});
		}
	}
}
