package com.fenreren.soar.code.node;

import com.fenreren.soar.classfile.ClassBase;
import com.fenreren.soar.code.CodeVisitor;

/**
 * An increment or decrement.
 */
public class IncDecNode extends Node {

	/** The class of the incremented value */
	public ClassBase target;

	/**
	 * Holds the class as passed; no check is made here.
	 */
	public IncDecNode(ClassBase target) {
		this.target = target;
	}

	/**
	 * Goes to the visitor's IncDecNode overload.
	 */
	@Override
	public void accept(CodeVisitor visitor) {
		visitor.visit(this);
	}
}
