/*
 * Compares char arrays by their contents.
 */
package com.base.util;

/**
 * Comparisons of char[] contents.
 */
public class CharArrays {

	public static boolean startsWith(char[] s, char[] prefix) {
		if (prefix.length > s.length) {
			return false;
		}
		// Checks from the last prefix character back to the first; an empty prefix always matches.
		for (int i = prefix.length; --i >= 0;) {
			if (s[i] != prefix[i]) {
				return false;
			}
		}
		return true;
	}

	public static boolean equal(char[] a, char[] b) {
		return java.util.Arrays.equals(a, b);
	}
}
