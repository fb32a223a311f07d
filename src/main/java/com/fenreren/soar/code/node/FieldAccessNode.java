package com.fenreren.soar.code.node;

import com.fenreren.soar.classfile.ClassBase;
import com.fenreren.soar.code.CodeVisitor;

/**
 * An access to an object.
 */
public class FieldAccessNode extends Node {

	/** The class of the accessed object */
	public ClassBase target;

	/**
	 * Holds the class as passed; no check is made here.
	 */
	public FieldAccessNode(ClassBase target) {
		this.target = target;
	}

	/**
	 * Goes to the visitor's FieldAccessNode overload.
	 */
	@Override
	public void accept(CodeVisitor visitor) {
		visitor.visit(this);
	}
}
