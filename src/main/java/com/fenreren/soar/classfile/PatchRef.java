package com.fenreren.soar.classfile;

import com.fenreren.soar.image.ImageRef;

/**
 * A branch operand of class-file code resolved to the address of its target: the operand's
 * number among the method's branch operands, and the target's offset from the start of the code.
 */
public class PatchRef extends ImageRef {

	public final int operandIndex;

	public PatchRef(int operandIndex, int branchAddress) {
		// The target's code offset is kept as the ImageRef address; operandIndex records which
		// branch operand it belongs to.
		super(branchAddress);
		this.operandIndex = operandIndex;
	}
}
