package com.fenreren.soar;

import com.fenreren.soar.classfile.LoadedClass;
import com.fenreren.soar.output.NameProvider;

/**
 * Where the parts of the linker send their trace lines.
 */
public interface Logger {

	/**
	 * Its names are interned in one pool, so callers compare them with ==.
	 */
	BuildConfig getBuildConfig();

	/** Prints the line when tracing is on. */
	void trace(String line);

	/** Prints the line when debugging output is on. */
	void debug(String line);

	/**
	 * Lets callers skip building debug lines, such as node counts, when debugging is off.
	 */
	boolean isDebug();

	/** Called for each class a loader defines. */
	void registerClass(LoadedClass type);

	NameProvider getNameProvider();

	/** The storage kind of a type code: values of one kind take the same room. */
	int kindOf(byte typeCode);
}
