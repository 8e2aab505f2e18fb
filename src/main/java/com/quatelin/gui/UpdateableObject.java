package com.quatelin.gui;

/**
 * Receives the progress of a long operation: first its maximum, then the amount done so far.
 */
public interface UpdateableObject {

	void setMaximum(int maximum);

	void setValue(int value);
}
