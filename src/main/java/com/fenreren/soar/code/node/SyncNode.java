package com.fenreren.soar.code.node;

import com.fenreren.soar.classfile.ClassBase;
import com.fenreren.soar.code.CodeVisitor;

/**
 * Entry to or exit from a monitor.
 */
public class SyncNode extends Node {

	/** The class whose monitor is used */
	public ClassBase target;

	/**
	 * Holds the class as passed.
	 */
	public SyncNode(ClassBase target) {
		this.target = target;
	}

	@Override
	public void accept(CodeVisitor visitor) {
		visitor.visit(this);
	}
}
