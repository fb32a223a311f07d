package com.fenreren.soar;

/**
 * Where the parts of the linker send their trace lines.
 */
public interface Logger {

	BuildConfig getBuildConfig();

	/** Prints the line when tracing is on. */
	void trace(String line);

	/** Prints the line when debugging output is on. */
	void debug(String line);
}
