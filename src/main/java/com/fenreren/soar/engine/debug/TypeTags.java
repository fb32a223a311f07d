package com.fenreren.soar.engine.debug;

public interface TypeTags {
	public static final byte TYPE_CLASS = 1;
	public static final byte TYPE_INTERFACE = 2;
	public static final byte TYPE_ARRAY = 3;
	/**
	 * Numeric tags 0 to 3 sit below every character tag, so they never collide with one.
	 */
	public static final byte TAG_ZERO = 0;
	public static final byte TAG_ARRAY = '[';
	public static final byte TAG_OBJECT = 'L';
	public static final byte TAG_STRING = 's';
	public static final byte TAG_THROWABLE = 't';
	public static final byte TAG_GLOBAL = 'g';
	public static final byte TAG_LOCAL = 'l';
	public static final byte TAG_CLASS = 'c';
	public static final byte TAG_BYTE = 'B';
	public static final byte TAG_CHAR = 'C';
	public static final byte TAG_FLOAT = 'F';
	public static final byte TAG_DOUBLE = 'D';
	public static final byte TAG_INT = 'I';
	public static final byte TAG_LONG = 'J';
	public static final byte TAG_SHORT = 'S';
	public static final byte TAG_VOID = 'V';
	public static final byte TAG_BOOLEAN = 'Z';
}
