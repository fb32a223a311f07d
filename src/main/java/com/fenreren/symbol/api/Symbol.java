package com.fenreren.symbol.api;

/**
 * A named element of the linked program.
 */
public interface Symbol {

	/**
	 * Names are char arrays, so compare them by content, not with ==.
	 */
	char[] getName();
}
