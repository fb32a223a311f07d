package com.fenreren.soar.code.node;

import com.fenreren.soar.classfile.ClassBase;
import com.fenreren.soar.code.CodeVisitor;

/**
 * An assignment statement.
 */
public class AssignStmtNode extends Node {

	/** The class of the assigned value */
	public ClassBase target;

	/**
	 * Holds the class as passed; no check is made here.
	 */
	public AssignStmtNode(ClassBase target) {
		this.target = target;
	}

	/**
	 * Goes to the visitor's AssignStmtNode overload.
	 */
	@Override
	public void accept(CodeVisitor visitor) {
		visitor.visit(this);
	}
}
