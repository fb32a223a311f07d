package com.fenreren.soar.code.node;

import com.fenreren.soar.classfile.FieldInfo;
import com.fenreren.soar.code.CodeVisitor;

/**
 * A read of a field.
 */
public class FieldReadNode extends Node {

	/** The field read */
	public FieldInfo field;

	/**
	 * TreeBuilder builds this for even field opcodes, the reads.
	 */
	public FieldReadNode(FieldInfo field) {
		this.field = field;
	}

	@Override
	public void accept(CodeVisitor visitor) {
		visitor.visit(this);
	}
}
