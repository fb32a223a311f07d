package com.fenreren.soar.runtime.extension;

import com.fenreren.soar.classfile.LoadedClass;
import com.fenreren.soar.classfile.MethodInfo;

/**
 * The virtual methods of a class by slot; a slot whose method the class lacks is null.
 */
public class MethodTable {

	public final LoadedClass owner;
	public final MethodInfo[] methods;

	public MethodTable(LoadedClass owner, MethodInfo[] methods) {
		this.owner = owner;
		// The array is kept, not copied, so later writes to it show through this table.
		this.methods = methods;
	}
}
