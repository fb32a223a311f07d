package com.fenreren.xml.location;

import ist.generic.error.ErrorEntry;
import ist.generic.error.ErrorReporter;

/**
 * Reports entries about a place of an XML file: the file of the locator is printed with the entry.
 */
public class LocatedReporter {

	public final ErrorReporter target;

	public LocatedReporter(ErrorReporter target) {
		this.target = target;
	}

	/**
	 * The line of a location: the line when the parser gave it, else the line holding the
	 * character at start in the reporter's source text (1 when neither is known).
	 */
	public int computeIndex(int start, int line) {
		// A line given by the parser wins over counting the text.
		if (line > 0) {
			return line;
		}
		char[] text = target.source;
		int result = 1;
		for (int i = text == null ? 0 : Math.min(start, text.length); --i >= 0;) {
			if (text[i] == '\n') {
				result++;
			}
		}
		return result;
	}

	/** Reports the entry with the locator's file as the current file. */
	public void report(Locator locator, ErrorEntry error) {
		String file = target.currentFile;
		// A null locator keeps the current file.
		target.currentFile = locator == null ? file : locator.source;
		try {
			target.report(error);
		} finally {
			// Restored even when report() throws, so later entries are not filed under this file.
			target.currentFile = file;
		}
	}
}
