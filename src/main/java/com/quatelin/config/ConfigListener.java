package com.quatelin.config;

/**
 * Receives the changes made to a Config, for one key or for all keys.
 */
public interface ConfigListener
{
	/**
	 * Called with the key that was put and its new value.
	 */
	public void notifyChange(String key, Object value);
}
