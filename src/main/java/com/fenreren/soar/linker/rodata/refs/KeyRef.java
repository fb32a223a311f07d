package com.fenreren.soar.linker.rodata.refs;

import com.fenreren.soar.analysis.AnalysisContext;
import com.fenreren.soar.values.ObjectValue;
import com.fenreren.soar.classfile.Attribute;
import com.fenreren.soar.classfile.LoadedClass;

/**
 * Reference to a class, resolved by the context.
 * 
 */
public class KeyRef extends Reference {

	public LoadedClass key;
	
	/**
	 * The key class is resolved to its class value through the context.
	 */
	public KeyRef(LoadedClass key) {
		this.key = key;
	}
	
	@Override
	public LoadedClass getKind() {
		// The kind is always the key class (java/lang/Class), whatever class the key holds.
		return Attribute.classClass;
	}
	
	@Override
	public ObjectValue resolve(AnalysisContext context) {
		return context.getClassValue(key);
	}

}
