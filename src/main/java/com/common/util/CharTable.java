package com.common.util;

import java.util.HashMap;

/**
 * A map whose keys are char[] names, compared by their contents.
 */
public class CharTable {

	private final HashMap<String, Object> map = new HashMap<String, Object>();

	public Object get(char[] key) {
		// Copying the key into a String compares it by contents rather than by array identity.
		return map.get(new String(key));
	}

	public void put(char[] key, Object value) {
		map.put(new String(key), value);
	}

	public Object[] values() {
		return map.values().toArray();
	}
}
