/*
 * Base of the references: subclasses name the class of their value and may override resolve, which
 * otherwise returns null.
 */
package com.fenreren.soar.linker.rodata.refs;

import com.fenreren.soar.analysis.AnalysisContext;
import com.fenreren.soar.values.ObjectValue;
import com.fenreren.soar.classfile.LoadedClass;

/**
 * Generalized reference.
 * 
 */
public abstract class Reference {
	
	public abstract LoadedClass getKind();
	
	public ObjectValue resolve(AnalysisContext context) {
		return null;
	}

}
