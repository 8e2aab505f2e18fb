package com.quatelin.config;

public class BasicConfigAccessor
{
	private AbstractImmutableConfig config = null;

	public BasicConfigAccessor(AbstractImmutableConfig config)
	{	this.config	= config;
	}

	/**
	 * Walks the given node path and returns the value of the last node, or null if it can't be resolved.
	 */
	public Object
	get(String... nodes)
	{
		Object object	= null;

		try
		{
			// One node is read directly. For longer paths, every node but the last is descended
			// with getElement. For example, ("a","b","c") reads
			// getElement("a").getElement("b").get("c").
			if (nodes.length != 1)
			{
				AbstractImmutableConfig config	= this.config.getElement(nodes[0].toString());
	
				int i = 1;
				for (; i < nodes.length - 1; i++) { config = config.getElement(nodes[i].toString()); }
	
				object = config.get(nodes[i].toString());
			}
			else
			{	object	= this.config.get(nodes[0].toString());
			}
		}
		catch (Exception exception)
		{
		}

		return object;
	}

	/**
	 * Follows the same path rules as get, and returns null when the path can't be resolved.
	 */
	public AbstractImmutableConfig[]
	getArray(String... nodes)
	{
		AbstractImmutableConfig[] object	= null;

		try
		{
			if (nodes.length != 1)
			{
				AbstractImmutableConfig config	= this.config.getElement(nodes[0].toString());
	
				int i = 1;
				for (; i < nodes.length - 1; i++) { config = config.getElement(nodes[i].toString()); }
	
				object = config.getElements(nodes[i].toString());
			}
			else
			{	object	= this.config.getElements(nodes[0].toString());
			}
		}
		catch (Exception exception)
		{
		}

		
		return object;
	}

	/**
	 * A value that isn't a String fails the cast and yields null.
	 */
	public String
	getString(String... nodes)
	{
		String object	= null;

		try
		{	object	= (String) get(nodes);
		}
		catch (Exception exception) {}

		return object;
	}

	/**
	 * Falls back to parsing the string value when the node doesn't hold an Integer.
	 */
	public int
	getInt(String... nodes) throws Exception
	{
		int object = 0;

		try
		{	object	= (Integer) get(nodes);
		}
		catch (Exception exception)
		{	object	= Integer.parseInt(getString(nodes));
		}
		
		return object;
	}
}
