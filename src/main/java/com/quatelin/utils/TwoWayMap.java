package com.quatelin.utils;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

/**
 * A map that can also be read backwards: each value belongs to one key, and getKey returns it.
 * Putting a value that is already held under another key moves it to the new key.
 */
public class TwoWayMap<K, V> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final HashMap<K, V> forward = new HashMap<K, V>();
	private final HashMap<V, K> backward = new HashMap<V, K>();

	public void put(K key, V value) {
		remove(key);
		K oldKey = backward.remove(value);
		if (oldKey != null) {
			forward.remove(oldKey);
		}
		forward.put(key, value);
		backward.put(value, key);
	}

	public V get(K key) {
		return forward.get(key);
	}

	/**
	 * Returns the key that value is held under, or null.
	 */
	public K getKey(V value) {
		return backward.get(value);
	}

	public V remove(K key) {
		V value = forward.remove(key);
		if (value != null) {
			backward.remove(value);
		}
		return value;
	}

	public boolean containsKey(K key) {
		return forward.containsKey(key);
	}

	public int size() {
		return forward.size();
	}

	/**
	 * The keys, read-only so the two directions stay in step.
	 */
	public Set<K> keySet() {
		return Collections.unmodifiableSet(forward.keySet());
	}

	/**
	 * The values, read-only so the two directions stay in step.
	 */
	public Collection<V> values() {
		return Collections.unmodifiableCollection(forward.values());
	}
}
