package com.fenreren.soar.error;

import ist.generic.error.ErrorEntry;

/**
 * A numbered error: its text is ErrorMessages.messages[messageIndex] with \0 and \1 replaced by
 * the arguments. Builders fill it and return it, so it can be reported or thrown.
 */
public class ClassFormatErrors extends RuntimeException implements ErrorEntry, ErrorCodes {

	public int messageIndex;
	public char[][] arguments;
	public boolean hasArguments;
	/** A minor entry with a non-zero level prints outside verbose mode too. */
	public int level;
	/** False for a warning, which does not make the run fail. */
	public boolean fatal = true;

	protected ClassFormatErrors set(int index, boolean fatal, String... args) {
		messageIndex = index;
		this.fatal = fatal;
		arguments = new char[args.length][];
		for (int i = args.length; --i >= 0;) {
			arguments[i] = String.valueOf(args[i]).toCharArray();
		}
		hasArguments = args.length != 0;
		return this;
	}

	public ClassFormatErrors unknownOption(String option) {
		return set(UNKNOWN_OPTION, true, option);
	}

	public ClassFormatErrors missingOption(String option) {
		return set(MISSING_OPTION, true, option);
	}

	public ClassFormatErrors optionNotFound(String option, String path) {
		return set(OPTION_NOT_FOUND, true, option, path);
	}

	public ClassFormatErrors optionIsDirectory(String option, String path) {
		return set(OPTION_IS_DIRECTORY, true, option, path);
	}

	public ClassFormatErrors fileNotFound(String path, boolean fatal) {
		return set(FILE_NOT_FOUND, fatal, path);
	}

	public ClassFormatErrors readError(String path, boolean fatal) {
		return set(LOAD_IO_ERROR, fatal, path);
	}

	public ClassFormatErrors readError(java.io.IOException cause, String jarPath) {
		return set(JAR_READ_ERROR, true, jarPath, String.valueOf(cause.getMessage()));
	}

	/** The message names the entry first, then the jar. */
	public ClassFormatErrors negativeSize(String jarPath, String entry) {
		return set(JAR_ENTRY_UNKNOWN_SIZE, true, entry, jarPath);
	}

	public ClassFormatErrors sizeTooLarge(String jarPath, String entry) {
		return set(JAR_ENTRY_OUT_OF_MEMORY, true, entry, jarPath);
	}

	@Override
	public boolean isMinor() {
		return !fatal;
	}

	@Override
	public String getTitle() {
		return (fatal ? "error " : "warning ") + messageIndex;
	}

	@Override
	public String getMessage() {
		String text = ErrorMessages.messages[messageIndex];
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			int arg = i + 1 < text.length() && c == '\\' ? text.charAt(i + 1) - '0' : -1;
			if (hasArguments && arg >= 0 && arg < arguments.length) {
				sb.append(arguments[arg]);
				i++;
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	@Override
	public int getSourceStart() {
		return -1;
	}

	@Override
	public int getSourceEnd() {
		return -1;
	}
}
