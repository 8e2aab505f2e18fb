/*
 * Wraps a JSONObject that describes a constraint on one key of a Config. It holds a name, a key
 * and a type, plus min, max and interval for RANGE or a list for LIST. The getters read the JSON
 * through optString, so absent fields don't throw. getValue and setValue go to the Config under
 * the constraint's key, so a config must be set before calling them.
 */
package com.quatelin.config;

import com.quatelin.JSON.JSONArray;
import com.quatelin.JSON.JSONObject;

import java.util.Vector;

/**
 * Contains the constraints for the Config class.
 */
public class ConfigConstraint
{
	public enum Type
	{
		RANGE, LIST
	}

	/**
	 * Field names inside the constraint JSON object.
	 */
	private static final String	MIN			= "min";
	private static final String	MAX			= "max";
	private static final String	INTERVAL	= "interval";
	private static final String	NAME		= "name";
	private static final String	KEY			= "key";
	private static final String	TYPE		= "type";
	private static final String	LIST		= "list";

	/**
	 * Null when built with the no-argument constructor; getValue and setValue then throw
	 * NullPointerException until setConfig is called.
	 */
	private Config				config;
	private JSONObject			constraint;

	public ConfigConstraint()
	{
		this.config = null;
		this.constraint = new JSONObject();
	}

	public ConfigConstraint(JSONObject constraint, Config config)
	{
		this.setConfig(config);
		this.constraint = constraint;
	}

	/*
	 * Convenience methods.
	 */
	public String getName()
	{
		return constraint.optString(NAME);
	}

	public void setName(String name) throws Exception
	{
		constraint.put(NAME, name);
	}

	public String getKey()
	{
		return constraint.optString(KEY);
	}

	public void setKey(String key) throws Exception
	{
		constraint.put(KEY, key);
	}

	public Config getConfig()
	{
		return config;
	}

	public void setConfig(Config config)
	{
		this.config = config;
	}

	public Object getMin()
	{
		// Read through optString, so a stored number comes back as its string form, for example 0
		// as "0".
		return constraint.optString(MIN);
	}

	public void setMin(Object min) throws Exception
	{
		constraint.put(MIN, min);
	}

	public Object getMax()
	{
		return constraint.optString(MAX);
	}

	public void setMax(Object max) throws Exception
	{
		constraint.put(MAX, max);
	}

	public Object getInterval()
	{
		return constraint.optString(INTERVAL);
	}

	public void setInterval(Object interval) throws Exception
	{
		constraint.put(INTERVAL, interval);
	}

	public Type getType()
	{
		// valueOf throws IllegalArgumentException when type is absent or isn't exactly RANGE or
		// LIST.
		return Type.valueOf(constraint.optString(TYPE));
	}

	public void setType(Type type) throws Exception
	{
		constraint.put(TYPE, type);
	}

	public Object getValue()
	{
		return config.opt(constraint.optString(KEY));
	}

	public void setValue(Object value) throws Exception
	{
		// Goes through Config.put(String, Object), so the listeners for this key are notified on
		// their own thread.
		config.put(constraint.optString(KEY), value);
	}

	public Vector<Object> getList()
	{
		Vector<Object> list = new Vector<Object>();

		// If the list is missing or isn't an array, the exception is swallowed and an empty vector
		// is returned.
		try
		{
			JSONArray array = constraint.getJSONArray(LIST);

			for (int i = 0; i < array.length(); i++)
			{
				list.add(array.get(i));
			}

		}
		catch (Exception exception)
		{
		}

		return list;
	}

	public void setList(Vector<?> list) throws Exception
	{
		JSONArray array = new JSONArray();

		for (Object object : list)
		{
			array.put(object);
		}

		// Replaces any list already stored under the list key.
		constraint.put(LIST, array);
	}

	public JSONObject getUnderlyingObject()
	{
		return constraint;
	}

	/**
	 * Builds a sample config with a range constraint on setting2 (0 to 5 in steps of 0.5) and a
	 * list constraint on setting3, then prints the JSON.
	 */
	public static void main(String args[]) throws Exception
	{
		JSONObject blah = new JSONObject();
		blah.put("setting1", 3);
		blah.put("setting2", 5);
		blah.put("setting3", "seven");

		JSONObject range1 = new JSONObject();
		range1.put(NAME, "MyName");
		range1.put(KEY, "setting2");
		range1.put(MIN, 0);
		range1.put(MAX, 5);
		range1.put(INTERVAL, .5);

		JSONObject range2 = new JSONObject();
		range2.put(NAME, "someName");
		range2.put(KEY, "setting3");
		JSONArray list = new JSONArray();
		list.put("one");
		list.put("three");
		list.put("five");
		list.put("seven");
		range2.put(LIST, list);

		JSONArray array = new JSONArray();
		array.put(range1);
		array.put(range2);

		blah.put("internalConfigConstraints", array);
		System.out.println(blah);
	}
}
