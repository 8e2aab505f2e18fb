package com.quatelin.events;

/**
 * A named event carrying optional data. Events are equal when their names are.
 */
public class Event
{
	private String name;
	private Object data;

	public Event(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public Object getData()
	{
		return data;
	}

	public void setData(Object data)
	{
		this.data = data;
	}

	@Override
	public boolean equals(Object object)
	{
		return (object instanceof Event) && (name == null ? ((Event) object).name == null : name.equals(((Event) object).name));
	}

	@Override
	public int hashCode()
	{
		return (name == null) ? 0 : name.hashCode();
	}
}
