package com.fenreren.soar.code.node;

import com.fenreren.soar.classfile.FieldInfo;
import com.fenreren.soar.code.CodeVisitor;

/**
 * A pre- or post-increment of a field.
 */
public class PrePostNode extends Node {

	/** The field incremented or decremented */
	public FieldInfo field;

	/**
	 * Holds the field as passed.
	 */
	public PrePostNode(FieldInfo field) {
		this.field = field;
	}

	/**
	 * Goes to the visitor's PrePostNode overload.
	 */
	@Override
	public void accept(CodeVisitor visitor) {
		visitor.visit(this);
	}
}
