package com.fenreren.soar.analysis;

import ist.microjvm.PlatformLimits;

/**
 * The target: its byte order, its limits, and whether the run only checks the program.
 */
public class Platform {

	/**
	 * Big-endian unless the target says otherwise.
	 */
	public boolean bigEndian = true;
	/**
	 * False by default, so a run links unless it is set.
	 */
	public boolean checkOnly;
	public final PlatformLimits limits = new PlatformLimits();

	/** The target's stack group file, read after the one of the options; null when it has none. */
	public String stackGroupDefinition;

	/** The errors recorded against a method (an ObjectVector of ClassFormatErrors), by method. */
	public final com.base.util.ObjectTable methodErrors = new com.base.util.ObjectTable();

	/** Records an error of the method's code. */
	public void addError(com.fenreren.soar.classfile.MethodInfo method, Object error) {
		com.base.util.ObjectVector errors = errorsOf(method);
		if (errors == null) {
			// The first error of a method makes its vector. Later errors are appended in order,
			// and duplicates are kept.
			methodErrors.put(method, errors = new com.base.util.ObjectVector());
		}
		errors.add(error);
	}

	/** The errors recorded against the method, or null when there is none. */
	public com.base.util.ObjectVector errorsOf(com.fenreren.soar.classfile.MethodInfo method) {
		return (com.base.util.ObjectVector) methodErrors.get(method);
	}

	public boolean isCheckOnly() {
		return checkOnly;
	}
}
