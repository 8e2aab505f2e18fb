package com.quatelin.config;

/**
 * A read-only node of a hierarchical configuration. Callers hand in their own implementation; a
 * lookup that can't be resolved may throw.
 */
public abstract class AbstractImmutableConfig
{
	/**
	 * The child node of the given name.
	 */
	public abstract AbstractImmutableConfig getElement(String name) throws Exception;

	/**
	 * All child nodes of the given name.
	 */
	public abstract AbstractImmutableConfig[] getElements(String name) throws Exception;

	/**
	 * The value held under the given name.
	 */
	public abstract Object get(String name) throws Exception;

	/**
	 * The value held under the given name, as a string.
	 */
	public abstract String getString(String name) throws Exception;
}
