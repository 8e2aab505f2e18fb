/*
 * Checks several small helpers: DateUtils' difference text and time-zone parsing, Reoccurrence
 * intervals in milliseconds, and CollectionUtils lookups by getter or by field from a start index.
 * It also pins enum codes in Types and ApiTypes and tests the today and yesterday prefixes of
 * getNearestDateString, including when it is called from several threads at once.
 */
package com.quatelin.utils;

import static org.junit.Assert.*;

import com.quatelin.api.ApiTypes;
import com.quatelin.date.Reoccurrence;
import com.quatelin.types.Types;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** DateUtils, Reoccurrence, CollectionUtils, Types and ApiTypes codes. */
public class SmallUtilitiesTest {
	/**
	 * The name is exposed both as a field and as a getter, so fieldContains and methodContains can
	 * be tested on the same list.
	 */
	static class Item {
		String name;
		Item(String name) { this.name = name; }
		public String getName() { return name; }
	}

	@Test
	public void smallUtilities() throws Exception {
		// 90061001 ms is 86400000 + 3600000 + 60000 + 1000 + 1, that is 1 day 1 hour 1 minute 1
		// second 1 ms; the text shows only the day, hour and minute.
		DateUtils.DateDifference d = DateUtils.getDateDifference(new Date(90061001L), new Date(0));
		assertEquals("1 day 1 hour 1 minute", d.toString());
		assertEquals(1, d.milliseconds);
		// The zone ID is taken from the text laid out as Date.toString lays it out.
		assertEquals("America/Los_Angeles", DateUtils.parseTimeZone("Mon Jan 01 00:00:00 America/Los_Angeles 2001").getID());

		// 2 * 7 * 24 * 3600 * 1000 = 1209600000 ms; on the next line a month counts as 30 days,
		// 2592000000 ms, which needs the long suffix.
		assertEquals(2L * 7 * 24 * 3600 * 1000, new Reoccurrence(Reoccurrence.Interval.WEEKS, 2).interval);
		assertEquals(30L * 24 * 3600 * 1000, new Reoccurrence(Reoccurrence.Interval.MONTHS, 1).interval);

		List<Item> items = Arrays.asList(new Item("a"), new Item("b"), new Item("a"));
		// The last argument is the start index: from 0 the first "b" is at index 1, and from 1 the
		// "a" at index 0 is skipped, so index 2 is found.
		assertSame(items.get(1), CollectionUtils.methodContains(items, "getName", "b", 0));
		assertSame(items.get(2), CollectionUtils.fieldContains(items, "name", "a", 1));
		// Starting at 2 is past the only "b", so nothing matches.
		assertNull(CollectionUtils.methodContains(items, "getName", "b", 2));
		assertNull(CollectionUtils.fieldContains(Collections.<Item>emptyList(), "name", "a", 0));

		assertEquals(21, Types.ErrorCode.USER_CANCELED.value);
		assertEquals(4, Types.ServiceState.RUNNING.getIntState());
		assertEquals(405, ApiTypes.ServerResponseCode.NotFound.value);
	}

	@Test
	public void nearestDateComparesWholeDate() {
		Calendar c = Calendar.getInstance();
		assertTrue(DateUtils.getNearestDateString(c.getTime()).startsWith(DateUtils.todayAt));
		c.add(Calendar.DATE, -1);
		assertTrue(DateUtils.getNearestDateString(c.getTime()).startsWith(DateUtils.yesterdayAt));
		// same day of month, another year
		c.add(Calendar.DATE, 1);
		c.add(Calendar.YEAR, -1);
		assertEquals(c.getTime().toString(), DateUtils.getNearestDateString(c.getTime()));
	}

	@Test
	public void nearestDateOnManyThreads() throws Exception {
		final AtomicInteger wrong = new AtomicInteger();
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			// Each thread's date is t * 3700000 ms (61 min 40 s) earlier, so the four threads
			// expect different times.
			final Date date = new Date(System.currentTimeMillis() - t * 3700000L);
			final String time = new SimpleDateFormat("hh:mm a").format(date);
			threads[t] = new Thread() {
				public void run() {
					for (int i = 0; i < 2000; i++) {
						// Any result whose suffix differs from its own thread's time counts as
						// wrong, so output mixed across threads fails the test.
						if (!DateUtils.getNearestDateString(date).endsWith(time)) wrong.incrementAndGet();
					}
				}
			};
			threads[t].start();
		}
		// Joining every thread before the read makes sure all the counts are in.
		for (Thread thread : threads) thread.join();
		assertEquals(0, wrong.get());
	}
}
