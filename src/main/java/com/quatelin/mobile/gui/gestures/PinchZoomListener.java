package com.quatelin.mobile.gui.gestures;

/**
 * Receives the zoom level that pinching sets, kept between a minimum and a maximum, and taps.
 * Spreading the fingers to twice their distance adds the whole range (max - min) to the level.
 */
public abstract class PinchZoomListener {

	private float min = 0.0F;

	private float max = 1.0F;

	private float level = 0.0F;

	private boolean round = false;

	/**
	 * Called with the new absolute zoom level, rounded to a whole number if roundValues(true) was set.
	 * 
	 * @param absoluteLevel
	 */
	public abstract void onScale(float absoluteLevel);

	/**
	 * Called on a tap that was no pinch.
	 */
	public abstract void onClick();

	public void setMin(float min) {
		this.min = min;
		scale(1.0F);
	}

	public void setMax(float max) {
		this.max = max;
		scale(1.0F);
	}

	public void roundValues(boolean round) {
		this.round = round;
	}

	/**
	 * Applies a pinch's scale factor (above 1 spreads, below 1 pinches) to the level, then reports it.
	 * 
	 * @param scaleFactor
	 */
	void onScaleFactor(float scaleFactor) {
		scale(scaleFactor);
		onScale(round ? Math.round(level) : level);
	}

	private void scale(float scaleFactor) {
		level += (scaleFactor - 1.0F) * (max - min);
		level = Math.max(min, Math.min(max, level));
	}
}
