package com.fenreren.soar.bundle.error;

import com.fenreren.soar.error.ClassFormatErrors;

/**
 * Builders of the bundle errors (codes 18 and 400 to 411).
 */
public class ErrorMessages extends ClassFormatErrors {

	public ErrorMessages invalidXml(String file, boolean fatal) {
		set(INVALID_XML, fatal, file);
		return this;
	}

	public ErrorMessages invalidVersion(String file, String version, boolean fatal) {
		set(OSGI_INVALID_VERSION, fatal, file, version);
		return this;
	}

	public ErrorMessages invalidSpec(String file, String spec, boolean fatal) {
		set(OSGI_INVALID_PACKAGE_FORMAT, fatal, file, spec);
		return this;
	}
}
