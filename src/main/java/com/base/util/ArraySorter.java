package com.base.util;

/**
 * Sorts int keys in ascending order, moving the values of a parallel array with them.
 */
public class ArraySorter {

	public static void sort(int[] keys) {
		java.util.Arrays.sort(keys);
	}

	/**
	 * values must be at least as long as keys; only the first keys.length entries move.
	 */
	public static void sort(int[] keys, Object[] values) {
		// insertion sort: the arrays are short and equal keys keep their order
		for (int i = 1; i < keys.length; i++) {
			int key = keys[i];
			Object value = values[i];
			int j = i;
			// A strict > stops at an equal key, so equal keys keep their input order.
			for (; j > 0 && keys[j - 1] > key; j--) {
				keys[j] = keys[j - 1];
				values[j] = values[j - 1];
			}
			keys[j] = key;
			values[j] = value;
		}
	}

	/**
	 * Boxes the ints so the Object overload can move them along with the keys.
	 */
	public static void sortInts(int[] keys, int[] values) {
		Integer[] boxed = new Integer[values.length];
		for (int i = values.length; --i >= 0;) {
			boxed[i] = values[i];
		}
		sort(keys, boxed);
		for (int i = values.length; --i >= 0;) {
			values[i] = boxed[i];
		}
	}
}
