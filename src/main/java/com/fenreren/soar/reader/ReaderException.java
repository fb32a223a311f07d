package com.fenreren.soar.reader;

/**
 * Code or an image file that cannot be read: it ends too early or holds a value out of range.
 */
public class ReaderException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Used when only a message describes the failure, with no underlying exception.
	 */
	public ReaderException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure as the cause, so its stack trace is printed after this one.
	 */
	public ReaderException(String message, Throwable cause) {
		super(message, cause);
	}
}
