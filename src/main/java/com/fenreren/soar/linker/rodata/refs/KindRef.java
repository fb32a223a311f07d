/*
 * Pairs a class with an optional object value; getKind returns the class and resolve returns the
 * value exactly as given.
 */
package com.fenreren.soar.linker.rodata.refs;

import com.fenreren.soar.analysis.AnalysisContext;
import com.fenreren.soar.values.ObjectValue;
import com.fenreren.soar.classfile.LoadedClass;

/**
 * Reference to a class for a value in the rodata section.
 * 
 */
public class KindRef extends Reference {

	public LoadedClass kind;
	private ObjectValue value;
	
	public KindRef(LoadedClass kind) {
		// Given a class alone, as the rodata writers build it, the value stays null and resolve
		// returns null.
		this(kind, null);
	}
	
	public KindRef(LoadedClass kind, ObjectValue value) {
		this.kind = kind;
		this.value = value;
	}
	
	@Override
	public LoadedClass getKind() {
		return kind;
	}
	
	@Override
	public ObjectValue resolve(AnalysisContext context) {
		return value;
	}

}
