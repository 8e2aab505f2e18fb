/*
 * Tests BeanUtils conversion between beans and JSONObject and its value parsing. beanToJSON
 * exports getters, nests those marked AsJSONObject, leaves out transient, excluded and null ones,
 * and turns an int[] into a JSON array. jsonToBean fills setters from JSON, converting text to
 * Date, numbers to BigDecimal, float, double and Long types, a string to its first char, and
 * ignoring unknown keys. Date parsing must not depend on the default locale at class load, nor
 * fail when called from several threads at once.
 */
package com.quatelin.utils;

import static org.junit.Assert.*;

import com.quatelin.JSON.JSONObject;

import java.math.BigDecimal;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class BeanUtilsTest
{
	public static class Bean
	{
		private int age;
		private float ratio;
		private char initial;
		private Date born;
		private BigDecimal amount;
		private String secret = "kept";
		private Bean child;
		private double weight;
		private Double height;
		private Long id;

		public int getAge() { return age; }
		public void setAge(int age) { this.age = age; }
		public float getRatio() { return ratio; }
		public void setRatio(float ratio) { this.ratio = ratio; }
		public char getInitial() { return initial; }
		public void setInitial(char initial) { this.initial = initial; }
		public Date getBorn() { return born; }
		public void setBorn(Date born) { this.born = born; }
		public BigDecimal getAmount() { return amount; }
		public void setAmount(BigDecimal amount) { this.amount = amount; }
		/**
		 * A getter with no setter, so it shows up only in the JSON output.
		 */
		public int[] getScores() { return new int[] {1, 2}; }
		@BeanUtils.BeanTransient public String getSecret() { return secret; }
		@BeanUtils.BeanTransient public void setSecret(String secret) { this.secret = secret; }
		@BeanUtils.AsJSONObject public Bean getChild() { return child; }
		/**
		 * Returns the same child twice, giving an items array of length 2.
		 */
		@BeanUtils.AsJSONObject public List<Bean> getItems() { return child == null ? null : Arrays.asList(child, child); }
		/**
		 * Setters without getters, exercised only by jsonToBean's number conversions.
		 */
		public void setWeight(double weight) { this.weight = weight; }
		public void setHeight(Double height) { this.height = height; }
		public void setId(Long id) { this.id = id; }
	}

	@Test
	public void beanToJsonAndBack() throws Exception
	{
		Bean bean = new Bean();
		bean.setAge(41);
		bean.setInitial('q');
		// Truncated to whole seconds, because Date.toString keeps only seconds and the round trip
		// must compare equal.
		bean.setBorn(new Date(1000L * (System.currentTimeMillis() / 1000)));
		bean.child = new Bean();
		bean.child.setAge(7);

		// Exclusions are given as method names, so "getRatio" drops the ratio key.
		JSONObject json = BeanUtils.beanToJSON(bean, new Vector<String>(Arrays.asList("getRatio")));
		assertEquals(41, json.get("age"));
		assertEquals("[1,2]", json.getJSONArray("scores").toString());
		assertEquals(7, json.getJSONObject("child").get("age"));
		assertEquals(2, json.getJSONArray("items").length());
		assertFalse(json.has("secret"));
		assertFalse(json.has("ratio"));
		assertFalse("null getters are left out", json.has("amount"));

		// born goes back as toString text, ratio as a double for a float setter, amount as a long
		// for a BigDecimal, and initial as "xyz" for a char.
		json.put("born", bean.getBorn().toString());
		json.put("ratio", 0.5);
		json.put("amount", 12L);
		json.put("secret", "changed");
		json.put("initial", "xyz");
		json.put("unknown", true);
		Bean copy = new Bean();
		BeanUtils.jsonToBean(json, copy, new Vector<String>(Arrays.asList("age")));
		assertEquals(0, copy.getAge());
		assertEquals(0.5f, copy.getRatio(), 0f);
		// Only the first character of "xyz" is used.
		assertEquals('x', copy.getInitial());
		assertEquals(bean.getBorn(), copy.getBorn());
		assertEquals(new BigDecimal(12), copy.getAmount());
		// The transient setter was skipped despite "changed" being in the JSON, and "age" was
		// excluded by name.
		assertEquals("kept", copy.secret);

		// The two-argument overload excludes nothing, so age is set.
		BeanUtils.jsonToBean(new JSONObject("{\"age\":3}"), copy);
		assertEquals(3, copy.getAge());
		try
		{
			BeanUtils.jsonToBean(null, copy);
			fail("null JSON");
		}
		catch (Exception expected)
		{
		}
	}

	@Test
	public void wholeNumbersFillFloatingAndLongSetters() throws Exception
	{
		Bean bean = new Bean();
		// 5000000000 exceeds int range and still lands in the Double; the whole numbers 2, 4 and 3
		// fill double, Long and float setters.
		BeanUtils.jsonToBean(new JSONObject("{\"weight\":2,\"height\":5000000000,\"id\":4,\"ratio\":3}"), bean);
		assertEquals(2.0, bean.weight, 0);
		assertEquals(Double.valueOf(5e9), bean.height);
		assertEquals(Long.valueOf(4), bean.id);
		assertEquals(3f, bean.ratio, 0);
	}

	@Test
	public void datesParseInAnyLocaleAndOnManyThreads() throws Exception
	{
		final Date date = new Date(1000L * (System.currentTimeMillis() / 1000));
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		// a fresh copy of the class, made while the default locale is German
		try (URLClassLoader loader = new URLClassLoader(new URL[] {BeanUtils.class.getProtectionDomain().getCodeSource().getLocation()}, null))
		{
			// Called reflectively because this copy is a different class from the one imported.
			assertEquals(date, loader.loadClass(BeanUtils.class.getName()).getMethod("getValueAs", Class.class, Object.class).invoke(null, Date.class, date.toString()));
		}
		finally
		{
			// Restored in finally so a failure does not leave later tests in the German locale.
			Locale.setDefault(locale);
		}

		final AtomicInteger wrong = new AtomicInteger();
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++)
		{
			// Thread t parses a date 400·t days earlier, e.g. t = 3 gives 1200 days, so the
			// threads parse different strings at the same time.
			final Date expected = new Date(date.getTime() - t * 86400000L * 400);
			threads[t] = new Thread()
			{
				public void run()
				{
					for (int i = 0; i < 500; i++)
					{
						try
						{
							// A mismatch or an exception counts as wrong; 4 threads × 500 parses
							// must give 0.
							if (!expected.equals(BeanUtils.getValueAs(Date.class, expected.toString()))) wrong.incrementAndGet();
						}
						catch (Exception e)
						{
							wrong.incrementAndGet();
						}
					}
				}
			};
			threads[t].start();
		}
		for (Thread thread : threads) thread.join();
		assertEquals(0, wrong.get());
	}
}
