package com.quatelin.utils;

import java.util.LinkedList;

/**
 * A first-in first-out queue for one consumer thread. pop blocks on this queue's own monitor, so
 * a notifyAll on the queue object wakes it.
 * @param <E> the element type (null elements are allowed)
 */
public class SimpleQueue<E>
{
	private final LinkedList<E> elements = new LinkedList<E>();
	
	public synchronized void push(E element)
	{
		elements.addLast(element);
		notifyAll();
	}
	
	/**
	 * Waits for an element and removes it.
	 * @return the oldest element, or null when the waiting thread is interrupted
	 */
	public synchronized E pop()
	{
		try
		{
			while (elements.isEmpty())
			{
				wait();
			}
		}
		catch (InterruptedException e)
		{
			return null;
		}
		
		return elements.removeFirst();
	}
}
