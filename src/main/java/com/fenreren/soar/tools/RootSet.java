package com.fenreren.soar.tools;

/**
 * The classes the image keeps besides what the entry point reaches, named in the options.
 */
public class RootSet {

	public final String[] classNames;

	public RootSet(String[] classNames) {
		// The array is kept as given, not copied.
		this.classNames = classNames;
	}
}
