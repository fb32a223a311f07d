package com.fenreren.soar.tools;

/**
 * A system property given on the command line (--property NAME=VALUE).
 */
public class JavaProperty {

	public final String name;
	public final String value;

	public JavaProperty(String name, String value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * The property of a NAME=VALUE text (the value may be empty, or hold '='), or null when there
	 * is no '=' or no name.
	 */
	public static JavaProperty parse(String text) {
		int equal = text.indexOf('=');
		// -1 means there is no '=' and 0 means the name is empty; both give null.
		if (equal <= 0) {
			return null;
		}
		// Only the first '=' splits, so a=b=c gives the name a and the value b=c.
		return new JavaProperty(text.substring(0, equal), text.substring(equal + 1));
	}
}
