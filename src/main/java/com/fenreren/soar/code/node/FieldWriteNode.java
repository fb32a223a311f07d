package com.fenreren.soar.code.node;

import com.fenreren.soar.classfile.FieldInfo;
import com.fenreren.soar.code.CodeVisitor;

/**
 * A write of a field.
 */
public class FieldWriteNode extends Node {

	/** The field written */
	public FieldInfo field;

	/**
	 * TreeBuilder builds this for odd field opcodes, the writes.
	 */
	public FieldWriteNode(FieldInfo field) {
		this.field = field;
	}

	@Override
	public void accept(CodeVisitor visitor) {
		visitor.visit(this);
	}
}
