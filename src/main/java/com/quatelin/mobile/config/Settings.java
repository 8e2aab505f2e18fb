/*
 * Wraps one SharedPreferences file, with a process-wide instance set by setInstance and read by
 * getInstance. Strings and longs go through the typed methods; put serializes any Serializable
 * value and stores it as a Base64 string, which get turns back into an object. Every write goes
 * through commit, which saves synchronously or in the background by commitType, asynchronous
 * unless changed.
 */
package com.quatelin.mobile.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Key/value settings kept in a SharedPreferences file. Strings and longs are stored as they are;
 * any other Serializable value is stored serialized.
 */
public class Settings {

	public enum CommitType {
		Synchronous, Asynchronous
	}

	/**
	 * Null until setInstance is called.
	 */
	private static Settings instance = null;

	private final SharedPreferences preferences;

	private CommitType commitType = CommitType.Asynchronous;

	public Settings(Context context, String name, int mode) {
		preferences = context.getSharedPreferences(name, mode);
	}

	public static Settings getInstance() {
		return instance;
	}

	public static void setInstance(Settings settings) {
		instance = settings;
	}

	public void setCommitType(CommitType commitType) {
		this.commitType = commitType;
	}

	public boolean contains(String key) {
		return preferences.contains(key);
	}

	public void put(String key, Object value) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		// A value that is not Serializable fails this cast before anything is stored; a null value
		// is stored as a serialized null, which get then returns instead of defaultValue.
		out.writeObject((Serializable) value);
		out.close();
		// NO_WRAP keeps the Base64 text on one line, and get decodes it with the same flag.
		commit(preferences.edit().putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)));
	}

	public Object get(String key, Object defaultValue) {
		String data = preferences.getString(key, null);
		if (data == null) {
			return defaultValue;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(data, Base64.NO_WRAP)));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public String getString(String key, String defaultValue) {
		return preferences.getString(key, defaultValue);
	}

	public void putString(String key, String value) {
		commit(preferences.edit().putString(key, value));
	}

	public long getLong(String key, long defaultValue) {
		return preferences.getLong(key, defaultValue);
	}

	public void putLong(String key, long value) {
		commit(preferences.edit().putLong(key, value));
	}

	public void remove(String key) {
		commit(preferences.edit().remove(key));
	}

	private void commit(SharedPreferences.Editor editor) {
		// commit blocks until the file is written; apply updates memory at once and writes the
		// file later.
		if (commitType == CommitType.Synchronous) {
			editor.commit();
		} else {
			editor.apply();
		}
	}
}
