package com.fenreren.soar.code;

import com.fenreren.soar.classfile.MethodInfo;

/**
 * The code tree of a method: its basic blocks and the classes its code refers to.
 */
public class MethodCode {

	public MethodInfo method;
	public BasicBlock[] blocks;

	/** The classes the code refers to, up to lastClassRef (inclusive). */
	public ClassRef[] classRefs = new ClassRef[4];
	/**
	 * Index of the last ref, -1 while none are added.
	 */
	public int lastClassRef = -1;

	public MethodCode(MethodInfo method, BasicBlock[] blocks) {
		this.method = method;
		this.blocks = blocks;
	}

	public void addClassRef(ClassRef ref) {
		// On the first add past the end the array doubles: four refs fill it, the fifth makes
		// eight slots.
		if (++lastClassRef == classRefs.length) {
			System.arraycopy(classRefs, 0, classRefs = new ClassRef[lastClassRef * 2], 0, lastClassRef);
		}
		classRefs[lastClassRef] = ref;
	}

	public void accept(CodeVisitor visitor) {
		visitor.visit(this);
	}
}
