/*
 * Splits the bytecode of each method that has code into basic blocks. Visiting every instruction
 * only writes flags, recording the code offsets where a new block must start. visitMethodInfo then
 * turns the marked offsets into a doubly linked chain of BasicBlocks, framed by synthetic blocks.
 * A method with a dispatcher also gets a dispatcher block and an exit block. The chain goes to a
 * MethodCode, and then the method is handed to flowState. The fields method and flags hold
 * per-method state, so only one method is processed at a time.
 */
package com.fenreren.soar.classfile;

import com.fenreren.soar.code.BasicBlock;
import com.fenreren.soar.code.MethodCode;

/**
 * an analyzer of method flows.
 */
public class FlowAnalyzer extends NodeVisitor {

	public BlockWalker flowState = new BlockWalker();

	public MethodInfo method;

	/**
	 * The marks are ordered so markFlow can keep the strongest one. NEXT starts a block, and
	 * BRANCH also makes that block a target (isTarget).
	 */
	public static final byte FLOW_NONE = 0;
	public static final byte FLOW_NEXT = 1;
	public static final byte FLOW_BRANCH = 2;

	public byte[] flags;

	@Override
	public void visitClassType(ClassType type) {
		visitMethods(type);
	}

	@Override
	public void visitSourceType(SourceTypeDecl type) {
		visitMethods(type);
	}

	@Override
	public void visitArrayClass(ArrayClassInfo array) {

	}

	public void visitMethods(LoadedClass lc) {
		final MethodInfo[] methods = lc.methods;
		// Visits methods from last to first.
		for (int i = methods.length; --i >= 0;) {
			methods[i].accept(this);
		}
	}

	@Override
	public void visitMethodInfo(MethodInfo ref) {
		// Methods without code get no instructions or blocks.
		if (ref.isAbstract() || ref.isNative()) {
			return;
		}
		method = ref;
		flags = new byte[ref.codeLength];
		Instruction[] instructions = ref.instructions = new Instruction[(ref.codeLength)];
		// Each exception range's start, end and handler offset begins a block.
		for (int i = ref.exceptionCount; --i >= 0;) {
			markFlow(ref.getExceptionStartPc(i), FLOW_NEXT);
			markFlow(ref.getExceptionEndPc(i), FLOW_NEXT);
			markFlow(ref.getExceptionHandlerPc(i), FLOW_NEXT);
		}
		int length = ref.codeLength;
		final byte[] code = ref.owner.classFile.code;

		int size;
		// address walks the class file's bytes from codeBase, while j is the slot in instructions.
		// Both advance by each instruction's size, so the instructions array parallels the bytes.
		for (int address = ref.codeBase, j = 0, token = address + length;
				address < token; address += size) {
			byte opcode = code[address];
			boolean wide = opcode == (byte) 0xc4;
			// A wide prefix advances both address and j by one before the instruction it modifies
			// is built.
			if (wide) {
				// the wide prefix gets its own instruction slot
				instructions[j++] = new Instruction(opcode, ref, address,
						false);
				opcode = code[++address];
			}
			final Instruction in = new Instruction(opcode, ref, address, wide);
			instructions[j] = in;
			// Dispatches to the visitor methods below, which only set flags.
			in.accept(this);
			size = in.size();
			j += size;
		}

		byte[] flags = this.flags;
		final BasicBlock[] output = ref.basicBlocks = new BasicBlock[ref.codeLength];
		// Number 0 is kept for the synthetic entry block, and with a dispatcher number 1 is kept
		// too, so the first real block is numbered 2.
		int blockIndex = 1;

		if (ref.hasDispatcher()) {
			blockIndex++;
		}
		int firstIndex = blockIndex;

		BasicBlock block = output[0] = new BasicBlock(blockIndex++, 0);
		if (flags[0] == FLOW_BRANCH) {
			block.isTarget = true;
		}
		int i = 0;
		// Each marked offset closes the current block at that offset and opens the next one.
		// Example: marks at 0 and 5 with length 8 give blocks 0..5 and 5..8.
		for (; ++i < length;) {
			if (flags[i] != FLOW_NONE) {
				BasicBlock next;
				next = new BasicBlock(blockIndex++, i);
				block.end = i;
				block.next = next;
				next.previous = block;
				block = next;
				output[i] = block;
				if (flags[i] == FLOW_BRANCH) {
					block.isTarget = true;
				}
			}
		}
		block.end = i;
		/* prepare housing for dispatcher and exception blocks */
		if (ref.hasDispatcher()) {
			// Reserves two numbers, for the dispatcher block and the exit block.
			blockIndex += 2;
		}
		final BasicBlock[] newOutput = new BasicBlock[blockIndex];
		int index = firstIndex;
		// Compacts output, which is indexed by offset and mostly null, into consecutive numbers
		// from firstIndex, in address order.
		for (int j = -1, k = output.length; ++j<k;)
			if (output[j] != null) {
				newOutput[index++] =  output[j];
			}
		newOutput[0] = new BasicBlock(0, -1);
		newOutput[0].synthetic = true;
		// Example: three real blocks give blockIndex 7. Slot 0 is the entry, slot 1 is synthetic,
		// slots 2 to 4 are real, slot 5 is the dispatcher and slot 6 is the exit.
		if ((ref.hasDispatcher())) {
			newOutput[1] = new BasicBlock(1, -1);
			newOutput[1].synthetic = true;
			newOutput[1].next = newOutput[2];
			newOutput[2].previous = newOutput[1];
			method.dispatcherBlock = (newOutput[index]=(new BasicBlock(index, -1)));newOutput[index].synthetic = true;
			newOutput[index - 1].next = newOutput[index];
			newOutput[index].previous = newOutput[index-1];
			method.exitBlock = (newOutput[index+1]=(new BasicBlock(index+1, -1)));newOutput[index+1].synthetic = true;
			newOutput[index].next = newOutput[index+1];
			newOutput[index+1].previous = newOutput[index];
		}
		// Without a dispatcher, slot 1 is the first real block.
		newOutput[0].next = newOutput[1];
		newOutput[1].previous = newOutput[0];
		ref.codeReader = new MethodCode(ref,newOutput);
		ref.accept(flowState);
	}

	public void markBranch(Instruction in) {
		int i = in.address;
		// Only at an address inside an exception range: the instruction starts a target block, and
		// the one after it starts a new block, so the instruction sits alone in its block.
		if (method.isProtectedAt(i)) {
			markFlow(i, FLOW_BRANCH);
			markFlow(i + in.size(), FLOW_NEXT);
		}
		return;
	}

	@Override
	public void visitKind12(Instruction in) {
		markBranch(in);
	}

	@Override
	public void visitKind15(Instruction in) {
		byte opcode = in.opcode;
		// Only these four opcodes of this kind are marked.
		if ((opcode == (byte) 0x6c) || (opcode == (byte) 0x6d)
				|| (opcode == (byte) 0x70) || opcode == (byte) 0x71) {
			markBranch(in);
		}
	}

	@Override
	public void visitKind17(Instruction in) {
		// Instructions of the kinds with empty visitors mark nothing, so they stay inside the
		// current block.
		;
	}

	@Override
	public void visitKind21(Instruction in) {
		markBranch(in);
	}

	@Override
	public void visitKind8(Instruction in) {
		markBranch(in);
	}

	@Override
	public void visitKind16(Instruction in) {
		markBranch(in);
	}

	@Override
	public void visitGoto(Instruction in) {
		int i = in.address;
		// The 3-byte form reads a 2-byte offset and the other form a 4-byte one. Example: at 10
		// with offset 8 this marks 13 and 18. The fall-through mark is skipped past the code's
		// end.
		if (in.opcode == (byte) 0xa7) {
			if (in.address + 3 < in.method.codeLength)
				markFlow(i + 3, FLOW_NEXT);
			markFlow(i + in.readShort(1), FLOW_NEXT);
		} else {
			if (in.address + 5 < in.method.codeLength)
				markFlow(i + 5, FLOW_NEXT);
			markFlow(i + in.readInt(1), FLOW_NEXT);
		}
	}

	@Override
	public void visitKind24(Instruction in) {
		int i = in.address;
		markFlow(i + in.size(), FLOW_NEXT);
		markFlow(i + in.readShort(1), FLOW_NEXT);
	}

	@Override
	public void visitKind5(Instruction in) {
		markBranch(in);
	}

	@Override
	public void visitKind27(Instruction in) {
		int binding = in.address;
		// Operands start after padding to a multiple of 4. Example: at 5, (5+1+3)&~3 is 8, so
		// offset is 3. The default target comes first, then the count, then 8-byte entries whose
		// targets start at offset+12.
		int offset = (((binding + 1 + 3) & ~3) - binding);
		markFlow(binding + in.readInt(offset), FLOW_NEXT);
		int i = in.readInt(offset + 4);
		offset += 12;
		while (--i >= 0) {
			markFlow(binding + in.readInt(offset), FLOW_NEXT);
			offset += 8;
		}
	}

	@Override
	public void visitKind14(Instruction in) {
		markBranch(in);
	}

	@Override
	public void visitKind23(Instruction in) {
		markBranch(in);
	}

	@Override
	public void visitKind22(Instruction in) {
		markBranch(in);
	}

	@Override
	public void visitKind18(Instruction in) {
		markBranch(in);
	}

	@Override
	public void visitKind19(Instruction in) {
		markBranch(in);

	}

	@Override
	public void visitKind25(Instruction in) {
		markBranch(in);
	}

	@Override
	public void visitKind26(Instruction in) {
		int binding = in.address;
		int offset = (((binding + 1 + 3) & ~3) - binding);
		markFlow(binding + in.readInt(offset), FLOW_NEXT);
		int i = in.readInt(offset + 4);
		// Count is high minus low plus 1. Example: low 2 and high 4 give 3 targets, read 4 bytes
		// apart.
		i = (in.readInt(offset + 8) - i) + 1;
		offset += 12;
		while (--i >= 0) {
			markFlow(binding + in.readInt(offset), FLOW_NEXT);
			offset += 4;
		}
	}

	@Override
	public void visitKind13(Instruction in) {
		int i = in.address;
		if (method.isProtectedAt(i)) {
			markFlow(i, FLOW_BRANCH);
		}
		// Unlike markBranch, the next address is marked even outside exception ranges, but only
		// within the code.
		if (i + in.size() < in.method.codeLength) {
			markFlow(i + in.size(), FLOW_NEXT);
		}
	}

	@Override
	public void visitKind20(Instruction in) {
		markBranch(in);
	}

	@Override
	public void visitKind7(Instruction in) {
		markBranch(in);
	}

	@Override
	public void visitKind4(Instruction in) {
		;
	}

	@Override
	public void visitKind1(Instruction in) {
		;
	}

	@Override
	public void visitKind3(Instruction in) {
		;
	}

	@Override
	public void visitKind6(Instruction in) {
		;
	}

	@Override
	public void visitKind11(Instruction in) {
		// The instruction starts its own block wherever it is.
		markFlow(in.address, FLOW_NEXT);
		if (in.address + in.size() < in.method.codeLength) {
			markFlow(in.address + in.size(), FLOW_NEXT);
		}
	}

	@Override
	public void visitKind2(Instruction in) {
		;
	}

	@Override
	public void visitKind28(Instruction in) {
		;
	}

	@Override
	public void visitKind9(Instruction in) {
		;
	}

	@Override
	public void visitKind10(Instruction in) {
		;
	}

	public void markFlow(int address, byte flow) {
		// Marks only ever rise, so a BRANCH is never lowered to NEXT by a later mark.
		if (flow > flags[address]) {
			flags[address] = flow;
		}
	}
}
