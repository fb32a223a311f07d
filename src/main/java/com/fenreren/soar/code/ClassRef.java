package com.fenreren.soar.code;

import com.fenreren.soar.classfile.LoadedClass;

/**
 * A class that method code refers to (new, casts, class constants).
 */
public class ClassRef {

	/**
	 * The class referred to, as the resolver or array lookup gave it.
	 */
	public LoadedClass type;

	public ClassRef(LoadedClass type) {
		this.type = type;
	}
}
