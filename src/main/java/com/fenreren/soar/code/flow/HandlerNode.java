package com.fenreren.soar.code.flow;

import com.fenreren.soar.classfile.LoadedClass;
import com.fenreren.soar.code.CodeVisitor;
import com.fenreren.soar.code.node.Node;

/**
 * The start of an exception handler.
 */
public class HandlerNode extends Node {

	/** The class of the caught exceptions */
	public LoadedClass target;

	/**
	 * TreeBuilder never passes null here; a catch-all handler gets Throwable's class.
	 */
	public HandlerNode(LoadedClass target) {
		this.target = target;
	}

	@Override
	public void accept(CodeVisitor visitor) {
		// Goes to the visitor's HandlerNode overload.
		visitor.visit(this);
	}
}
