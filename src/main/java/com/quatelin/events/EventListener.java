package com.quatelin.events;

/**
 * Listens to the events it names. An event of its own whose data is set is only told of that data.
 */
public interface EventListener
{
	public Event[] getEvents();

	public void onEvent(Event event);
}
