package com.common.util;

import java.util.HashMap;

/**
 * Interns char[] names: equal contents give the same array, so interned names compare with ==.
 */
public class CharPool {

	private final HashMap<String, char[]> table = new HashMap<String, char[]>();

	/**
	 * Returns the interned array holding the characters from start (inclusive) to end (exclusive).
	 */
	public char[] intern(char[] s, int start, int end) {
		String key = new String(s, start, end - start);
		char[] interned = table.get(key);
		if (interned == null) {
			interned = key.toCharArray();
			table.put(key, interned);
		}
		return interned;
	}
}
