package com.fenreren.soar.values;

import com.fenreren.soar.classfile.LoadedClass;

/**
 * An object of the image as a reference resolves it: its class, and what it stands for (the
 * class of a class object, the node of an immutable object).
 */
public class ObjectValue {

	public final LoadedClass kind;
	/**
	 * Its type depends on what the object stands for, so it is held as Object.
	 */
	public final Object source;

	public ObjectValue(LoadedClass kind, Object source) {
		this.kind = kind;
		this.source = source;
	}
}
