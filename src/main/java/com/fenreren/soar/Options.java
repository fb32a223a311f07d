package com.fenreren.soar;

/**
 * What the command line asked for; the parts read it as the context's options.
 */
public class Options {

	/** Bundle manifest (XML), or null. */
	public String manifestPath;

	/** Print the trace lines of the parts. */
	public boolean trace;

	/** Print minor errors too. */
	public boolean verbose;

	public String getManifestPath() {
		return manifestPath;
	}
}
