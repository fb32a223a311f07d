package com.fenreren.soar.bundle.error;

/**
 * Thrown with the text that could not be parsed as its message.
 */
public class SpecFormatException extends Exception {

	/**
	 * The message is the unparsed text, so the report can show it.
	 */
	public SpecFormatException(String text) {
		super(text);
	}
}
