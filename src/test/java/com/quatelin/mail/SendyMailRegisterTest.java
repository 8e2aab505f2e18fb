/*
 * Tests SendyMailRegister against a local SendyServer that serves one list, "news". The register
 * is configured through an anonymous config that answers only "url". One subscription with an
 * extra field succeeds. Four refused subscriptions each throw an exception whose message begins
 * with the expected reply, and the list still holds one subscriber.
 */
package com.quatelin.mail;

import static org.junit.Assert.*;

import com.quatelin.config.AbstractImmutableConfig;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import sendy.SendyServer;

public class SendyMailRegisterTest
{
	/**
	 * JUnit's fail throws AssertionError, an Error rather than an Exception, so it escapes the
	 * catch below and a subscription that wrongly succeeds fails the test.
	 */
	private static void assertRefused(MailRegister register, String email, String list, String reply)
	{
		try
		{
			register.subscribe("Bo", email, list);
			fail("subscribed " + email + " to " + list);
		}
		catch (Exception expected)
		{
			assertTrue(expected.getMessage(), expected.getMessage().startsWith(reply));
		}
	}

	@Test
	public void subscribeThroughTheSendyApi() throws Exception
	{
		final SendyServer sendy = new SendyServer("news");
		sendy.start();
		try
		{
			MailRegister register = new SendyMailRegister();
			// Only "url" returns a value, the server's address; every other key gives null, and
			// get delegates to getString.
			register.initialize(new AbstractImmutableConfig()
			{
				public AbstractImmutableConfig getElement(String name) { return null; }
				public AbstractImmutableConfig[] getElements(String name) { return null; }
				public Object get(String name) { return getString(name); }
				public String getString(String name) { return "url".equals(name) ? sendy.getUrl() : null; }
			});
			Map<String, String> fields = new HashMap<String, String>();
			fields.put("country", "NZ");
			// The address contains a plus sign, and the extra fields map carries the country code.
			register.subscribe("Ann Lee", "ann+x@example.com", "news", fields);
			assertTrue(sendy.getSubscribers("news").contains("ann+x@example.com"));

			assertRefused(register, "ann+x@example.com", "news", "Already subscribed.");
			assertRefused(register, "not-an-address", "news", "Invalid email address.");
			assertRefused(register, "bo@example.com", "gone", "Invalid list ID.");
			// An empty email is rejected with the null-or-empty message rather than one of the
			// replies above.
			assertRefused(register, "", "news", "Email and listId must not be null or empty");
			// Only the first subscription was stored.
			assertEquals(1, sendy.getSubscribers("news").size());
		}
		finally
		{
			sendy.stop();
		}
	}
}
