package com.quatelin.events;

import com.quatelin.log.Log;

import java.util.HashMap;
import java.util.Vector;

/**
 * Subclasses supply run() for the thread started by start(), and onStop(). Listeners are indexed
 * by event name.
 */
public abstract class EventManager implements Runnable
{
	private HashMap<String, Vector<EventListener>> listeners = new HashMap<String, Vector<EventListener>>();
	private boolean running = false;

	public synchronized void addListener(EventListener listener)
	{
		if (listener.getEvents() != null)
		{
			for (Event event : listener.getEvents())
			{
				// A listener joins one list per event it names. Adding the same listener twice
				// puts it in each list twice.
				Vector<EventListener> list = listeners.get(event.getName());

				if (list == null)
				{
					list = new Vector<EventListener>();
					list.add(listener);
					listeners.put(event.getName(), list);
				}
				else
				{
					list.add(listener);
				}
			}
		}
	}

	public synchronized boolean removeListener(EventListener listener)
	{
		boolean success = false;

		if (listener.getEvents() != null)
		{
			for (Event event : listener.getEvents())
			{
				Vector<EventListener> list = listeners.get(event.getName());
				if (list != null) list.remove(listener);
			}

			success = true;
		}

		return success;
	}
	
	public synchronized void notifyListeners(Event event, Object data)
	{
		Vector<EventListener> set = listeners.get(event.getName());
		
		if (set == null || set.size() == 0)
			return;
		
		// The data is stored on the caller's event object, and the listeners get an event of this
		// call's own, so a later call on the same object does not change what they read. Each
		// listener then runs on its own new thread, and anything it throws is logged.
		event.setData(data);
		final Event sent = new Event(event.getName());
		sent.setData(data);
		
		// The matched event carries over to the next listener when that one has no match
		Event evt = null;
		
		for (final EventListener listener : set)
		{
			for (Event currentEvent : listener.getEvents())
			{
				if (currentEvent.equals(event))
					evt = currentEvent;
			}
			
			if (evt.getData() == null || evt.getData().equals(data))
			{
				new Thread()
				{
					@Override
					public void run()
					{
						try
						{
							listener.onEvent(sent);
						}
						catch(Exception ex){ Log.globalLog(Log.LogLevel.WARNING, ex); }
					}
				}.start();
			}
		}
	}

	/**
	 * Synchronized with stop() so a single call to start() launches the run thread for each change
	 * from stopped to running.
	 */
	public synchronized void start()
	{
		if (running == false)
		{
			running = true;
			(new Thread(this)).start();
		}
	}

	public synchronized void stop()
	{
		if (running == true)
		{
			running = false;
			onStop();
		}
	}

	protected abstract void onStop();
}
