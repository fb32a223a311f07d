package com.fenreren.source;

/**
 * The text of a source file and what is known of the file.
 */
public interface SourceFile {

	/**
	 * The text is getSize() characters from getOffset(), not necessarily the whole array.
	 */
	char[] getContents();

	/** When the file was last changed, in milliseconds since 1970. */
	long getLastModified();

	boolean isReadOnly();

	boolean isBinary();

	/** Where the text starts in getContents(). */
	int getOffset();

	/** The size of the text. */
	int getSize();

	/** True for a file out of the sources of the program (a library's, say). */
	boolean isExternal();
}
