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
		// Replaces any earlier entry; the loader holds only one.
		classPath = entry;
	}

	@Override
	public ClassPathEntry getClassPath() {
		return classPath;
	}

	/** The loader that a bundle loader sends boot-delegated names to. */
	protected Attribute bootDelegate;

	public void setBootDelegator(Attribute delegate) {
		bootDelegate = delegate;
	}

	public String getName() {
		// A loader without a name gives null.
		return name == null ? null : new String(name);
	}

	/** The interned package of a slashed class name ("a/b/C" gives "a/b"), empty for none. */
	public char[] packageOf(char[] className) {
		int i = className.length;
		// Stops at index 0 without testing it: "a/b/C" gives "a/b"; "C" or "/C" gives empty. Only
		// an empty name brings i to -1.
		while (--i > 0 && className[i] != '/') {
		}
		return names.symbolTable.intern(className, 0, i < 0 ? 0 : i);
	}

	public boolean isArrayDescriptor(char[] name) {
		return name.length != 0 && name[0] == '[';
	}
}
