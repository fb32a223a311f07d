package com.fenreren.soar.code.node;

import com.fenreren.soar.classfile.ClassBase;
import com.fenreren.soar.code.CodeVisitor;

/**
 * A reference to a method.
 */
public class MethodRefNode extends Node {

	/** The referenced method */
	public ClassBase target;

	/**
	 * The target is a class, not a method, despite the field doc.
	 */
	public MethodRefNode(ClassBase target) {
		this.target = target;
	}

	/**
	 * Goes to the visitor's MethodRefNode overload.
	 */
	@Override
	public void accept(CodeVisitor visitor) {
		visitor.visit(this);
	}
}
