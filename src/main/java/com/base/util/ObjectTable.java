package com.base.util;

import java.util.LinkedHashMap;

/**
 * A map kept in insertion order; its keys (interned names, model objects) compare by identity or
 * equals as they define it.
 */
public class ObjectTable {

	private final LinkedHashMap<Object, Object> map = new LinkedHashMap<Object, Object>();

	public Object get(Object key) {
		return map.get(key);
	}

	/**
	 * Putting an existing key replaces its value and keeps its first position in the order.
	 */
	public void put(Object key, Object value) {
		map.put(key, value);
	}

	/**
	 * A snapshot in insertion order that later puts leave unchanged.
	 */
	public Object[] keys() {
		return map.keySet().toArray();
	}

	public Object[] values() {
		return map.values().toArray();
	}

	public int size() {
		return map.size();
	}
}
