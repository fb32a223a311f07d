/*
 * Wraps an immutable entry as a reference whose kind is the type in the entry's descriptor, cast
 * to a loaded class.
 */
package com.fenreren.soar.linker.rodata.refs;

import com.fenreren.soar.analysis.AnalysisContext;
import com.fenreren.soar.values.ObjectValue;
import com.fenreren.soar.classfile.LoadedClass;
import com.fenreren.soar.immutables.format.model.ImmutableEntry;

public class HandleRef extends Reference {

	public ImmutableEntry ref;
	
	public HandleRef(ImmutableEntry ref) {
		this.ref = ref;
	}
	
	@Override
	public LoadedClass getKind() {
		return (LoadedClass) ref.descriptor.type;
	}

	/**
	 * Returns null, as the Reference default does, so no object value stands behind this
	 * reference.
	 */
	@Override
	public ObjectValue resolve(AnalysisContext context) {
		return null;
	}
}
