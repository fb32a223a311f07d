package com.fenreren.soar.code.node;

import com.fenreren.soar.classfile.MemberRef;
import com.fenreren.soar.code.CodeVisitor;

/**
 * A reference to a static member.
 */
public class StaticRefNode extends Node {

	/** The static member referred to */
	public MemberRef member;

	/**
	 * Holds the member as passed.
	 */
	public StaticRefNode(MemberRef member) {
		this.member = member;
	}

	/**
	 * Goes to the visitor's StaticRefNode overload.
	 */
	@Override
	public void accept(CodeVisitor visitor) {
		visitor.visit(this);
	}
}
