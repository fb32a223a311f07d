package com.fenreren.soar.linker.rodata.refs;

import com.fenreren.soar.classfile.Attribute;
import com.fenreren.soar.classfile.LoadedClass;
import com.fenreren.soar.classfile.NamedSymbol;

/**
 * Reference to a symbol.
 * 
 */
public class TargetRef extends Reference {
	
	/**
	 * Keeps the referenced symbol; resolve is not overridden, so it yields null.
	 */
	public NamedSymbol target;
	
	public TargetRef(NamedSymbol target) {
		this.target = target;
	}
	
	@Override
	public LoadedClass getKind() {
		// A symbol is a string of the image.
		return Attribute.stringClass;
	}
	
}
