/*
 * Wraps an immutable node: its kind is the node's kind cast to a loaded class, and its value is
 * looked up from the context for that node.
 */
package com.fenreren.soar.linker.rodata.refs;

import com.fenreren.soar.analysis.AnalysisContext;
import com.fenreren.soar.values.ObjectValue;
import com.fenreren.soar.classfile.LoadedClass;
import com.fenreren.soar.immutables.format.model.ImmutableNode;

public class NodeRef extends Reference {

	public ImmutableNode node;
	
	public NodeRef(ImmutableNode node) {
		this.node = node;
	}
	
	@Override
	public LoadedClass getKind() {
		return (LoadedClass) node.kind;
	}
	
	@Override
	public ObjectValue resolve(AnalysisContext context) {
		return context.getNodeValue(node);
	}
}
