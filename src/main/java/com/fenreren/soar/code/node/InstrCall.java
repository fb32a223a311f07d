package com.fenreren.soar.code.node;

import com.fenreren.soar.classfile.MethodInfo;
import com.fenreren.soar.code.CodeVisitor;

/**
 * A method call.
 */
public class InstrCall extends Node {

	/** The method called */
	public MethodInfo method;
	/** The abstract method called through dispatch, or null */
	public MethodInfo abstractMethod;

	/**
	 * abstractMethod is either null or the same object as method, when a dispatching call names an
	 * abstract one.
	 */
	public InstrCall(MethodInfo method, MethodInfo abstractMethod) {
		this.method = method;
		this.abstractMethod = abstractMethod;
	}

	@Override
	public void accept(CodeVisitor visitor) {
		visitor.visit(this);
	}
}
