/*
 * Checks that EventManager delivers an event, with the data given when notifying, to each listener
 * whose events match by name. The filtered listener shows that an event carrying data only matches
 * notifications with that data. Listeners tag a delivery made on the main thread, and the expected
 * strings have no tag, so delivery must happen on other threads. The second test makes a listener
 * wait until both notifications of one Event object are sent, so each delivery must keep its own
 * data.
 */
package com.quatelin.events;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class EventManagerTest
{
	/**
	 * Gives EventManager empty run and onStop bodies so a test can create one and use only its
	 * listener methods.
	 */
	private static class Manager extends EventManager
	{
		public void run()
		{
		}

		protected void onStop()
		{
		}
	}

	private static EventListener listener(final BlockingQueue<Object> received, final Event... events)
	{
		return new EventListener()
		{
			public Event[] getEvents()
			{
				return events;
			}

			public void onEvent(Event event)
			{
				// " on caller" is added only when running on the thread named main.
				received.add(event.getName() + "=" + event.getData() + (Thread.currentThread().getName().equals("main") ? " on caller" : ""));
			}
		};
	}

	@Test
	public void listenersByNameGetDataOnTheirOwnThreads() throws Exception
	{
		Manager manager = new Manager();
		BlockingQueue<Object> any = new LinkedBlockingQueue<Object>(), onlyB = new LinkedBlockingQueue<Object>();
		Event filtered = new Event("saved");
		filtered.setData("b");
		EventListener all = listener(any, new Event("saved"), new Event("closed"));
		manager.addListener(all);
		manager.addListener(listener(onlyB, filtered));

		manager.notifyListeners(new Event("saved"), "a");
		assertEquals("saved=a", any.poll(5, TimeUnit.SECONDS));
		manager.notifyListeners(new Event("saved"), "b");
		assertEquals("saved=b", any.poll(5, TimeUnit.SECONDS));
		assertEquals("saved=b", onlyB.poll(5, TimeUnit.SECONDS));
		Thread.sleep(100);
		// The pause lets a wrong delivery of "a" arrive before the queue is checked.
		assertTrue("the filtered listener never got a", onlyB.isEmpty());

		manager.notifyListeners(new Event("opened"), "c");
		assertTrue(manager.removeListener(all));
		// The test expects true even for a listener that was never added.
		assertTrue(manager.removeListener(listener(any, new Event("never-added"))));
		manager.notifyListeners(new Event("closed"), "d");
		Thread.sleep(100);
		// Neither the unmatched "opened" nor "closed" after removal reached the listener.
		assertTrue(any.isEmpty());
	}

	@Test
	public void eachNotificationKeepsItsOwnData() throws Exception
	{
		Manager manager = new Manager();
		final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
		final CountDownLatch both = new CountDownLatch(1);
		final Event saved = new Event("saved");
		manager.addListener(new EventListener()
		{
			public Event[] getEvents()
			{
				return new Event[] {new Event("saved")};
			}

			public void onEvent(Event event)
			{
				try
				{
					// Holds the first delivery until both notifications are sent, so a shared
					// Event changed by the second call would show up as two "b" values.
					both.await(5, TimeUnit.SECONDS);
				}
				catch (InterruptedException e)
				{
				}
				received.add(event.getData());
			}
		});
		manager.notifyListeners(saved, "a");
		manager.notifyListeners(saved, "b");
		both.countDown();
		List<Object> data = Arrays.asList(received.poll(5, TimeUnit.SECONDS), received.poll(5, TimeUnit.SECONDS));
		assertTrue(data.toString(), data.contains("a") && data.contains("b"));
	}
}
