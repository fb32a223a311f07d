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
		// A String key looks names up by their contents. The stored array is a separate copy, so
		// later changes to s leave it intact.
		String key = new String(s, start, end - start);
		char[] interned = table.get(key);
		if (interned == null) {
			interned = key.toCharArray();
			table.put(key, interned);
		}
		return interned;
	}

	/**
	 * Interns the class-file (modified UTF-8) text held in bytes from start (inclusive) to end
	 * (exclusive).
	 */
	public char[] decode(byte[] bytes, int start, int end) {
		char[] chars = new char[end - start];
		int length = 0;
		// Modified UTF-8 has one, two or three bytes per char, so end - start chars is always
		// enough room.
		while (start < end) {
			int b = bytes[start++] & 0xFF;
			if (b < 0x80) {
				chars[length++] = (char) b;
			} else if (b < 0xE0) {
				// For example, bytes C3 A9 give (0x03 << 6) | 0x29 = 0xE9.
				chars[length++] = (char) ((b & 0x1F) << 6 | bytes[start++] & 0x3F);
			} else {
				chars[length++] = (char) ((b & 0x0F) << 12 | (bytes[start++] & 0x3F) << 6 | bytes[start++] & 0x3F);
			}
		}
		return intern(chars, 0, length);
	}

	/** The interned part of s from start (inclusive) to end (exclusive). */
	public char[] slice(char[] s, int start, int end) {
		return intern(s, start, end);
	}
}
