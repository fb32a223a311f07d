/*
 * Builds numbered errors and warnings and turns them into text. Each builder calls set with a
 * message index, a fatal flag and string arguments, then returns this same object, so the caller
 * can report it as an ErrorEntry or throw it. getMessage later looks up the message text by index
 * and puts the stored arguments in place of its backslash-digit markers. getTitle and isMinor read
 * only the fatal flag and the index that set stored.
 */
package com.fenreren.soar.error;

import ist.generic.error.ErrorEntry;

/**
 * A numbered error: its text is ErrorMessages.messages[messageIndex] with \0 and \1 replaced by
 * the arguments. Builders fill it and return it, so it can be reported or thrown.
 */
public class ClassFormatErrors extends RuntimeException implements ErrorEntry, ErrorCodes {

	/**
	 * Index into ErrorMessages.messages, read by getMessage; getTitle also prints it as the number
	 * after "error " or "warning ".
	 */
	public int messageIndex;
	/**
	 * Argument i replaces the marker backslash-i in the message; each argument is kept as chars
	 * because getMessage appends it with StringBuilder.append(char[]).
	 */
	public char[][] arguments;
	/**
	 * When false, getMessage copies every backslash-digit pair as literal text, even if arguments
	 * holds an empty array.
	 */
	public boolean hasArguments;
	/** A minor entry with a non-zero level prints outside verbose mode too. */
	public int level;
	/** False for a warning, which does not make the run fail. */
	public boolean fatal = true;

	/**
	 * Replaces the index, fatal flag and arguments of any earlier call but leaves level unchanged.
	 * A null element of args is a String, so String.valueOf(Object) turns it into the text "null".
	 */
	protected ClassFormatErrors set(int index, boolean fatal, String... args) {
		messageIndex = index;
		this.fatal = fatal;
		arguments = new char[args.length][];
		for (int i = args.length; --i >= 0;) {
			arguments[i] = String.valueOf(args[i]).toCharArray();
		}
		// With no args, no marker is substituted.
		hasArguments = args.length != 0;
		return this;
	}

	public ClassFormatErrors unknownOption(String option) {
		return set(UNKNOWN_OPTION, true, option);
	}

	public ClassFormatErrors invalidValue(String option, String value) {
		return set(INVALID_OPTION_VALUE, true, option, value);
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
		// getMessage can return null, and String.valueOf turns that into "null" so the argument
		// array gets no null entry.
		return set(JAR_READ_ERROR, true, jarPath, String.valueOf(cause.getMessage()));
	}

	/** The message names the entry first, then the jar. */
	public ClassFormatErrors negativeSize(String jarPath, String entry) {
		return set(JAR_ENTRY_UNKNOWN_SIZE, true, entry, jarPath);
	}

	public ClassFormatErrors sizeTooLarge(String jarPath, String entry) {
		return set(JAR_ENTRY_OUT_OF_MEMORY, true, entry, jarPath);
	}

	public ClassFormatErrors optionNotDirectoryOrJar(String option, String path) {
		return set(OPTION_NOT_DIRECTORY_OR_JAR, true, option, path);
	}

	public ClassFormatErrors mainMethodMissing(String className) {
		return set(MAIN_METHOD_MISSING, true, className);
	}

	public ClassFormatErrors notFound(char[] name, com.fenreren.soar.classfile.Attribute loader) {
		return set(CLASS_NOT_FOUND_IN_LOADER, true, new String(name), String.valueOf(loader.name));
	}

	public ClassFormatErrors circularity(char[] name) {
		return set(CLASS_INIT_CIRCULARITY, true, new String(name));
	}

	public ClassFormatErrors badSuperclass(char[] superclass, char[] name) {
		return set(INTERFACE_AS_SUPERCLASS, true, new String(superclass), new String(name));
	}

	public ClassFormatErrors incompatibleClassChange(String type, String location) {
		return set(INTERFACE_USED_AS_CLASS, true, type, location);
	}

	public ClassFormatErrors illegalAccess(String target, String location) {
		return set(ILLEGAL_ACCESS, true, target, location);
	}

	public ClassFormatErrors noSuchField(char[] name, String location) {
		return set(NO_SUCH_FIELD, true, new String(name), location);
	}

	public ClassFormatErrors abstractMethod(String method, String location) {
		return set(ABSTRACT_METHOD_CALL, true, method, location);
	}

	public ClassFormatErrors noSuchMethod(char[] method, char[] location) {
		// Shares NO_SUCH_METHOD with unresolvedMember; only the char[]-to-String conversion
		// differs.
		return unresolvedMember(new String(method), new String(location));
	}

	public ClassFormatErrors unresolvedMember(String method, String location) {
		return set(NO_SUCH_METHOD, true, method, location);
	}

	public ClassFormatErrors maxArguments(String method) {
		return set(MAX_ARGUMENTS, true, method);
	}

	public ClassFormatErrors maxLocals(String method) {
		return set(MAX_LOCALS, true, method);
	}

	public ClassFormatErrors writeError(String file) {
		return set(WRITE_IO_ERROR, true, file);
	}

	/** A property set again by a later properties file: a warning shown outside verbose mode too. */
	public ClassFormatErrors duplicateProperty(char[] name) {
		set(DUPLICATE_PROPERTY, false, new String(name));
		// Set after set() because set never writes level; the value 1 lets this warning print
		// outside verbose mode.
		level = 1;
		return this;
	}

	/** An entry (an immutable's id) given again: the first is kept; a warning shown outside verbose mode too. */
	public ClassFormatErrors duplicateResource(String name) {
		set(DUPLICATE_RESOURCE, false, name);
		level = 1;
		return this;
	}

	/** A section (its tag) of the information file that could not be computed. */
	public ClassFormatErrors cannotWrite(char[] section) {
		return set(INFO_FILE_ERROR, true, new String(section));
	}

	/** An image whose tables did not all get written: a fault of the linker. */
	public ClassFormatErrors create() {
		// The single argument is always the fixed word "image".
		return set(INTERNAL_ERROR, true, "image");
	}

	public ClassFormatErrors invalidXml(String detail) {
		return set(INVALID_XML, true, detail);
	}

	public ClassFormatErrors parseError(String what) {
		return set(PARSE_ERROR, true, what);
	}

	/* FNI description file (the native-interface links) */

	public ClassFormatErrors notArrayType(com.fenreren.soar.classfile.LoadedClass type) {
		return set(FNI_NOT_ARRAY, true, type.getDottedName());
	}

	public ClassFormatErrors declaredFieldNotFound(com.fenreren.soar.classfile.LoadedClass type, String field) {
		return set(FNI_MISSING_INSTANCE_FIELD, true, type.getDottedName(), field);
	}

	public ClassFormatErrors fieldMismatch(com.fenreren.soar.classfile.LoadedClass type, String field) {
		return set(FNI_FIELD_INCOMPATIBLE, true, type.getDottedName(), field);
	}

	public ClassFormatErrors notClassType(com.fenreren.soar.classfile.LoadedClass type) {
		return set(FNI_NOT_CLASS, true, type.getDottedName());
	}

	public ClassFormatErrors fieldNotFound(com.fenreren.soar.classfile.LoadedClass type, String field) {
		return set(FNI_MISSING_STATIC_FIELD, true, type.getDottedName(), field);
	}

	public ClassFormatErrors notInteger(String value) {
		return set(FNI_NOT_INTEGER, true, value);
	}

	public ClassFormatErrors tagMisplaced(String tag, String parent) {
		return set(FNI_TAG_MISPLACED, true, tag, parent);
	}

	public ClassFormatErrors missingAttributes(String tag) {
		return set(FNI_MISSING_ATTRIBUTES, true, tag);
	}

	public ClassFormatErrors invalidTagValue(String tag) {
		return set(FNI_INVALID_TAG_VALUE, true, tag);
	}

	public ClassFormatErrors withMessage(String problem) {
		return set(FNI_FILE_ERROR, true, problem);
	}

	public ClassFormatErrors atLine(int line, String problem) {
		// The line number goes in as decimal text, so marker 0 prints as, say, "42" and marker 1
		// prints the problem.
		return set(FNI_LINE_ERROR, true, Integer.toString(line), problem);
	}

	public ClassFormatErrors invalidInvoke(String kind, com.fenreren.soar.classfile.MethodInfo method) {
		return set(FNI_ILLEGAL_ACCESS, true, kind, method.describe());
	}

	public ClassFormatErrors incompatibleImage(String file, String why) {
		return set(INCOMPATIBLE_IMAGE, true, file, why);
	}

	public ClassFormatErrors invalidImage(String file) {
		return set(INVALID_IMAGE_FILE, true, file);
	}

	/** Method code without its Code attribute. */
	public ClassFormatErrors missingCode(String className) {
		// Reuses CLASSFILE_READ_DETAIL with a fixed second argument, so it prints the same way as
		// any other detail about reading that class file.
		return set(CLASSFILE_READ_DETAIL, true, className, "no Code attribute");
	}

	public ClassFormatErrors classFileReadError(String className) {
		return set(CLASSFILE_READ_ERROR, true, className);
	}

	@Override
	public boolean isMinor() {
		// Each entry built with fatal false counts as minor: the two duplicate builders, and
		// fileNotFound or readError(path, fatal) called with false.
		return !fatal;
	}

	@Override
	public String getTitle() {
		// For index 7, a warning's title is "warning 7".
		return (fatal ? "error " : "warning ") + messageIndex;
	}

	@Override
	public String getMessage() {
		String text = ErrorMessages.messages[messageIndex];
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// arg is the numeric value of the character after a backslash, or -1 when the
			// character is not a backslash or is the last one; a non-digit after the backslash
			// gives a value outside the argument range, and the pair is then copied as it stands.
			int arg = i + 1 < text.length() && c == '\\' ? text.charAt(i + 1) - '0' : -1;
			// With arguments ["Foo", "a.jar"], the text "\0 in \1" becomes "Foo in a.jar". The
			// text "\5" with two arguments fails the range check, so its backslash and its 5 are
			// copied one at a time.
			if (hasArguments && arg >= 0 && arg < arguments.length) {
				sb.append(arguments[arg]);
				// Skips the digit that was consumed with the backslash.
				i++;
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	@Override
	public int getSourceStart() {
		// These errors have no position in a source text, so both ends are -1.
		return -1;
	}

	@Override
	public int getSourceEnd() {
		return -1;
	}
}
