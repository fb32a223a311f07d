package com.fenreren.util;

/**
 * Checks of conditions that the code itself guarantees; a failed one is a fault of the program.
 */
public class Assert {

	public static void check(boolean condition) {
		if (!condition) {
			// No message: a failure points to the calling line, not to the input.
			throw new AssertionError();
		}
	}
}
