package com.quatelin.config;

import com.quatelin.JSON.JSONArray;
import com.quatelin.JSON.JSONException;
import com.quatelin.JSON.JSONObject;
import com.quatelin.JSON.JSONTokener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Stores and provides access to a client's configuration file.
 */
public class Config extends JSONObject
{
	private static final long		serialVersionUID = -6659239450266775828L;
	/**
	 * Key of the array of constraint objects, stored inside this same JSON.
	 */
	private static final String		CONSTRAINTS = "internalConfigConstraints";

	private URL						url;
	private HashMap<String, Vector<ConfigListener>>	listeners;

	public Config()
	{
		this.url = null;
		this.listeners = new HashMap<String, Vector<ConfigListener>>();
	}


	// private
	// ..........................................................................
	private void
	setURL(URL url)
	{
		this.url = url;
	}

	/**
	 * Notifies, on a new thread, the listeners registered for all keys (null) and those registered for the given key.
	 */
	private void
	notifyListeners(final String name, final Object value)
	{
		// Each change starts its own thread. put then stores the value without waiting, so a
		// listener may run before or after the store.
		new Thread()
		{
			public void run()
			{
				// Listeners added with a null key receive every change, and HashMap permits a null
				// key.
				if (listeners.containsKey(null))
				{
					for (ConfigListener listener : listeners.get(null))
					{	listener.notifyChange(name, value);
					}
				}

				if (listeners.containsKey(name))
				{
					for (ConfigListener listener : listeners.get(name))
					{	listener.notifyChange(name, value);
					}
				}
			};
		}.start();
	}

	/**
	 * Reads the tokener's object into this config. Nothing is notified: no one listens yet.
	 */
	private void
	load(JSONTokener tokener) throws JSONException
	{
		JSONObject json = new JSONObject(tokener);

		for (String key : json.keySet()) { super.put(key, json.get(key)); }
	}


	public static Config
	load(URL url) throws Exception
	{
		InputStream inputStream	= null;

		Config config = new Config();
		config.setURL(url);

		try
		{
			inputStream = url.openStream();

			// save writes UTF-8, so it is read back as UTF-8.
			InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
			// The stream is closed in finally even when reading or parsing throws.
			config.load(new JSONTokener(reader));
		}
		finally
		{
			
			if (null != inputStream) { inputStream.close(); }
		}

		return config;
	}

	public void
	addListener(String key, ConfigListener callback)
	{
		// A callback added twice is notified twice. removeListener drops only its first
		// occurrence.
		if (!listeners.containsKey(key)) { listeners.put(key, new Vector<ConfigListener>());
		}

		listeners.get(key).add(callback);
	}

	public void
	removeListener(String key, ConfigListener callback)
	{
		if (listeners.containsKey(key)) { listeners.get(key).remove(callback); }
	}

	/**
	 * A missing array yields an empty vector. Entries that fail to build are skipped one by one.
	 */
	public Vector<ConfigConstraint>
	getConstraints()
	{
		Vector<ConfigConstraint> constraints = new Vector<ConfigConstraint>();

		try
		{
			JSONArray configConstraints = getJSONArray(CONSTRAINTS);

			for (int i = 0; i < configConstraints.length(); i++)
			{
				try
				{	constraints.add(new ConfigConstraint(configConstraints.getJSONObject(i), this));
				}
				catch (Exception exception)
				{
				}
			}
		}
		catch (Exception exception)
		{
		}

		return constraints;
	}

	public void save() throws Exception
	{
		save(null);
	}

	/**
	 * Writes the configuration to the given URL, or to the one it was loaded from when url is null.
	 */
	public void
	save(URL url) throws Exception
	{
		// A Config made with the no-arg constructor and saved with null has no target. It throws
		// NullPointerException.
		URL targetURL = (null == url) ? this.url : url;
		OutputStream outputStream	= null;
		URLConnection connection	= null;

		try
		{
			// file: URLs give no output stream, so a file is written directly.
			if ("file".equals(targetURL.getProtocol())) { outputStream = new FileOutputStream(new File(targetURL.toURI())); }
			else
			{
				connection = targetURL.openConnection();
				connection.setDoOutput(true);
				outputStream = connection.getOutputStream();
			}
			// The text is written as UTF-8 bytes of toString().
			outputStream.write(this.toString().getBytes("UTF-8"));
		}
		finally
		{
			if (null != outputStream)
			{
				outputStream.flush();
				outputStream.close();
			}
		}

		// An HTTP request is sent only when its reply is read; an error reply throws here.
		if (null != connection) { connection.getInputStream().close(); }
	}

	/**
	 * Every put variant ends in put(String, Object), which notifies once before delegating.
	 * Listeners are told even when super.put throws.
	 */
	@Override
	public JSONObject put(String key, boolean val) throws JSONException
	{
		return super.put(key, val);
	}

	@Override
	public JSONObject put(String key, Collection<?> val) throws JSONException
	{
		return super.put(key, val);
	}

	@Override
	public JSONObject put(String key, double val) throws JSONException
	{
		return super.put(key, val);
	}

	@Override
	public JSONObject put(String key, int val) throws JSONException
	{
		return super.put(key, val);
	}

	@Override
	public JSONObject put(String key, long val) throws JSONException
	{
		return super.put(key, val);
	}

	@Override
	public JSONObject put(String key, Map<?, ?> val) throws JSONException
	{
		return super.put(key, val);
	}

	@Override
	public JSONObject put(String key, Object val) throws JSONException
	{
		notifyListeners(key, val);
		return super.put(key, val);
	}

	@Override
	public JSONObject putOnce(String key, Object val) throws JSONException
	{
		return super.putOnce(key, val);
	}

	@Override
	public JSONObject putOpt(String key, Object val) throws JSONException
	{
		return super.putOpt(key, val);
	}
}
