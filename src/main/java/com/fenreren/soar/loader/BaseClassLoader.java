package com.fenreren.soar.loader;

import com.fenreren.soar.Logger;
import com.fenreren.soar.classfile.Attribute;
import com.fenreren.soar.classfile.ClassPathEntry;

/**
 * A class loader that reads its classes through one class path entry.
 */
public class BaseClassLoader extends Attribute {

	protected ClassPathEntry classPath;

	public BaseClassLoader(char[] name, Attribute parent, Logger logger) {
		super(name, parent, logger);
	}

	public void addClassLoader(ClassPathEntry entry) {
		classPath = entry;
	}

	@Override
	public ClassPathEntry getClassPath() {
		return classPath;
	}
}
