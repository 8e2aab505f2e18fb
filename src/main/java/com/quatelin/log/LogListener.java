package com.quatelin.log;

/**
 * Told of each entry a Log writes.
 */
public interface LogListener
{
	void newMessage(LogElement element);
}
