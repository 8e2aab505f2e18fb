/*
 * Loads a JSON config from a temporary file and checks listeners, the constraints declared under
 * internalConfigConstraints, saving and typed path reads. The first test changes volume twice with
 * two listeners attached, then removes them and changes mode to show that removed listeners hear
 * nothing. node adapts a JSON object to AbstractImmutableConfig so BasicConfigAccessor can walk
 * nested names.
 */
package com.quatelin.config;

import static org.junit.Assert.*;

import com.quatelin.JSON.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The third constraint has no type, so reading its type must fail.
	 */
	private static final String JSON = "{\"volume\":3,\"mode\":\"fast\",\"internalConfigConstraints\":["
			+ "{\"name\":\"Volume\",\"key\":\"volume\",\"type\":\"RANGE\",\"min\":0,\"max\":5,\"interval\":0.5},"
			+ "{\"name\":\"Mode\",\"key\":\"mode\",\"type\":\"LIST\",\"list\":[\"slow\",\"fast\"]},"
			+ "{\"name\":\"Broken\",\"key\":\"volume\"}]}";

	@Test
	public void loadPutNotifySaveAndConstraints() throws Exception
	{
		File file = folder.newFile("config.json");
		Files.write(file.toPath(), JSON.getBytes("UTF-8"));
		Config config = Config.load(file.toURI().toURL());

		final AtomicInteger calls = new AtomicInteger();
		// Two listeners on volume (one under the null key, one under "volume") times two changes
		// (range.setValue and put) gives four calls.
		final CountDownLatch told = new CountDownLatch(4);
		ConfigListener listener = new ConfigListener()
		{
			public void notifyChange(String key, Object value)
			{
				// Any call for another key fails, so the later put on mode must not reach a
				// listener once they are removed.
				assertEquals("volume", key);
				calls.incrementAndGet();
				told.countDown();
			}
		};
		config.addListener(null, listener);
		config.addListener("volume", listener);

		Vector<ConfigConstraint> constraints = config.getConstraints();
		assertEquals(3, constraints.size());
		ConfigConstraint range = constraints.get(0);
		assertEquals(ConfigConstraint.Type.RANGE, range.getType());
		assertEquals("0", range.getMin());
		assertEquals("5", range.getMax());
		assertEquals(3, range.getValue());
		range.setValue(4);
		config.put("volume", 5);
		assertTrue(told.await(5, TimeUnit.SECONDS));
		// Delivery may be asynchronous; the pause lets any extra call arrive before the exact
		// count is checked.
		Thread.sleep(200);
		assertEquals("each listener once a put", 4, calls.get());
		// The constraint reads its value from the config, so the later put shows through it.
		assertEquals(5, range.getValue());

		ConfigConstraint list = constraints.get(1);
		assertEquals(ConfigConstraint.Type.LIST, list.getType());
		assertEquals("[slow, fast]", list.getList().toString());
		try
		{
			constraints.get(2).getType();
			fail("a constraint without a type has none");
		}
		catch (IllegalArgumentException expected)
		{
		}

		config.removeListener(null, listener);
		config.removeListener("volume", listener);
		config.put("mode", "slow");
		config.save();
		Config saved = Config.load(file.toURI().toURL());
		assertEquals(5, saved.getInt("volume"));
		assertEquals("slow", saved.getString("mode"));
		Thread.sleep(100);
		// Still four, so the mode change after removal notified nobody.
		assertEquals(4, calls.get());
	}

	@Test
	public void configWithoutConstraintsGivesNone() throws Exception
	{
		File file = folder.newFile("plain.json");
		Files.write(file.toPath(), "{\"a\":1}".getBytes("UTF-8"));
		assertTrue(Config.load(file.toURI().toURL()).getConstraints().isEmpty());
	}

	/** A JSON-backed node, as a caller of BasicConfigAccessor hands one in. */
	private static AbstractImmutableConfig node(final JSONObject json)
	{
		// Each child object or array element is wrapped by a recursive call, so paths of any depth
		// resolve through JSON.
		return new AbstractImmutableConfig()
		{
			public AbstractImmutableConfig getElement(String name) throws Exception
			{
				return node(json.getJSONObject(name));
			}

			public AbstractImmutableConfig[] getElements(String name) throws Exception
			{
				AbstractImmutableConfig[] nodes = new AbstractImmutableConfig[json.getJSONArray(name).length()];
				for (int i = 0; i < nodes.length; i++) nodes[i] = node(json.getJSONArray(name).getJSONObject(i));
				return nodes;
			}

			public Object get(String name) throws Exception
			{
				return json.get(name);
			}

			public String getString(String name) throws Exception
			{
				return json.getString(name);
			}
		};
	}

	@Test
	public void accessorReadsTypedValuesByPath() throws Exception
	{
		BasicConfigAccessor accessor = new BasicConfigAccessor(node(new JSONObject(
				"{\"mail\":{\"server\":{\"url\":\"http://x\",\"port\":\"25\",\"tries\":3}},\"lists\":[{},{}],\"top\":7}")));
		assertEquals("http://x", accessor.getString("mail", "server", "url"));
		// "25" is a JSON string and 3 a number; getInt turns both into an int.
		assertEquals(25, accessor.getInt("mail", "server", "port"));
		assertEquals(3, accessor.getInt("mail", "server", "tries"));
		assertEquals(7, accessor.get("top"));
		// top holds a number, so getString gives null rather than converting.
		assertNull(accessor.getString("top"));
		// A missing name anywhere on the path gives null instead of throwing.
		assertNull(accessor.get("mail", "missing", "url"));
		assertEquals(2, accessor.getArray("lists").length);
		assertNull(accessor.getArray("mail", "nothing"));
	}
}
