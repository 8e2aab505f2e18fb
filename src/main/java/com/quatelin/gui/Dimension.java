package com.quatelin.gui;

/**
 * A width and height pair, in pixels unless the caller says otherwise.
 */
public class Dimension {

	public int width;

	public int height;

	public Dimension(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
