package com.quatelin.mobile.graphics.filters;

/**
 * A colour channel of an ARGB pixel.
 */
public enum ColorChannel {
	RED, GREEN, BLUE
}
