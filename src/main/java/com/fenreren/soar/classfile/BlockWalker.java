package com.fenreren.soar.classfile;

import com.fenreren.soar.code.BasicBlock;

/**
 * Traverses the basic blocks reachable from the method entry and from its
 * exception handlers, marking each visited block as walked.
 */
public class BlockWalker extends NodeVisitor {
	/**
	 * The instructions, indexed by offset.
	 */
	public Instruction []instructions;
	
	/**
	 * The basic blocks.
	 */
	public BasicBlock []blocksByOffset;
	
	/**
	 * One flag per instruction.
	 */
	public boolean []parsedHandlers;
	
	/**
	 * Constructs a new walker instance.
	 */
	public BlockWalker() {
	}

	/**
	 * Traverse the instructions and their blocks.
	 * 
	 * @param method The method.
	 */
	@Override
	public void visitMethodInfo(MethodInfo method) {
		// instructions is indexed by byte offset, so only slots where an instruction starts are
		// read.
		instructions = method.instructions;
		BasicBlock[] blocks = method.basicBlocks;
		blocksByOffset = blocks;
		
		// Parse the code, visit fall through
		parsedHandlers = new boolean[instructions.length];
		// The entry block is walked first; handler blocks follow since they are reached only
		// through exceptions.
		visitBlock(blocks[0]);
		
		// Parse the handlers
		int n = method.exceptionCount;
		for (int i = -1; ++i < n;) {
			// Handler PCs index blocksByOffset directly, so every handler start must have a block
			// at that offset.
			visitBlock(blocks[method.getExceptionHandlerPc(i)]);
		}
	}
	
	/**
	 * Traverse the blocks of a basic block.
	 * 
	 * @param block The block.
	 */
	public void visitBlock(BasicBlock block) {
		// Already seen ?
		if (block.walked) {
			// The walked flag stops loops in the flow graph and is never reset here, so a method
			// is walked only once.
			return;
		}
	
		// Mark
		block.walked = true;
	
		// the last instruction of the block leads to its successors
		int current = block.start;
		Instruction end = null;
		int last = block.end;  
		// Steps instruction by instruction to the one that ends the block, whose kind decides the
		// successors; an empty block leaves end null and fails.
		while (current < last) {
			end = instructions[current];
			current += end.size();
		}

		end.accept(this);
	}
	
	/**
	 * Traverses the fall through.
	 * 
	 * @param me The instruction.
	 */
	public void visitFallThrough(Instruction me) {
		int nextOffset = me.address + me.size();
		// Assumes a block begins at the next offset; a missing block there causes a failure in
		// visitBlock.
		visitBlock(blocksByOffset[nextOffset]);
	}
	
	/*
	 * (non-Javadoc)
	 * @com.fenreren.soar.classfile.NodeVisitor#visitKind6(com.fenreren.soar.classfile.
	 * Instruction)
	 */
	@Override
	public void visitKind6(Instruction first) {
		visitFallThrough(first);
	}
	
	/*
	 * (non-Javadoc)
	 * @com.fenreren.soar.classfile.NodeVisitor#visitKind12(com.fenreren.soar.classfile.
	 * Instruction)
	 */
	@Override
	public void visitKind12(Instruction first) {
		visitFallThrough(first);
	}
	
	/*
	 * (non-Javadoc)
	 * @com.fenreren.soar.classfile.NodeVisitor#visitKind7(com.fenreren.soar.classfile.
	 * Instruction)
	 */
	@Override
	public void visitKind7(Instruction first) {
		visitFallThrough(first);
	}
	
	/*
	 * (non-Javadoc)
	 * @com.fenreren.soar.classfile.NodeVisitor#visitKind8(com.fenreren.soar.classfile.
	 * Instruction)
	 */
	@Override
	public void visitKind8(Instruction first) {
		visitFallThrough(first);
	}
	
	/*
	 * (non-Javadoc)
	 * @com.fenreren.soar.classfile.NodeVisitor#visitKind10(com.fenreren.soar.classfile.
	 * Instruction)
	 */
	@Override
	public void visitKind10(Instruction first) {
		visitFallThrough(first);
	}
	
	/*
	 * (non-Javadoc)
	 * @com.fenreren.soar.classfile.NodeVisitor#visitKind21(com.fenreren.soar.classfile.
	 * Instruction)
	 */
	@Override
	public void visitKind21(Instruction first) {
		visitFallThrough(first);
	}
	
	/*
	 * (non-Javadoc)
	 * @com.fenreren.soar.classfile.NodeVisitor#visitKind17(com.fenreren.soar.classfile.
	 * Instruction)
	 */
	@Override
	public void visitKind17(Instruction first) {
		visitFallThrough(first);
	}
	
	/*
	 * (non-Javadoc)
	 * @com.fenreren.soar.classfile.NodeVisitor#visitKind16(com.fenreren.soar.classfile.
	 * Instruction)
	 */
	@Override
	public void visitKind16(Instruction first) {
		visitFallThrough(first);
	}
	
	/*
	 * (non-Javadoc)
	 * @com.fenreren.soar.classfile.NodeVisitor#visitGoto(com.fenreren.soar.classfile.
	 * Instruction)
	 */
	@Override
	public void visitGoto(Instruction ins) {
		BasicBlock block;
		int offset = ins.address;
		int next;
		// Opcode 0xa7 goto read as a signed byte is -89; it has a 2 byte offset, otherwise the 4
		// byte offset of goto_w is read.
		if (ins.opcode == -89) { // goto
			next = offset + ins.readShort(1);
			block = blocksByOffset[next];
		} else {
			next = offset + ins.readInt(1);
			block = blocksByOffset[next];
		}
	
		visitBlock(block);
	}
	
	/*
	 * (non-Javadoc)
	 * @com.fenreren.soar.classfile.NodeVisitor#visitKind15(com.fenreren.soar.classfile.
	 * Instruction)
	 */
	@Override
	public void visitKind15(Instruction first) {
		visitFallThrough(first);
	}

	/*
	 * (non-Javadoc)
	 * @com.fenreren.soar.classfile.NodeVisitor#visitKind22(com.fenreren.soar.classfile.
	 * Instruction)
	 */
	@Override
	public void visitKind22(Instruction first) {
		visitFallThrough(first);
	}
	
	/*
	 * (non-Javadoc)
	 * @com.fenreren.soar.classfile.NodeVisitor#visitKind20(com.fenreren.soar.classfile.
	 * Instruction)
	 */
	@Override
	public void visitKind20(Instruction first) {
		visitFallThrough(first);
	}
	
	/*
	 * (non-Javadoc)
	 * @com.fenreren.soar.classfile.NodeVisitor#visitKind3(com.fenreren.soar.classfile.
	 * Instruction)
	 */
	@Override
	public void visitKind3(Instruction first) {
		visitFallThrough(first);
	}
	
	/*
	 * (non-Javadoc)
	 * @com.fenreren.soar.classfile.NodeVisitor#visitKind4(com.fenreren.soar.classfile.
	 * Instruction)
	 */
	@Override
	public void visitKind4(Instruction first) {
		visitFallThrough(first);
	}
	
	/*
	 * (non-Javadoc)
	 * @com.fenreren.soar.classfile.NodeVisitor#visitKind27(com.fenreren.soar.classfile.
	 * Instruction)
	 */
	@Override
	public void visitKind27(Instruction first) {
		BasicBlock[] blockStream = blocksByOffset;
		int offset = first.address;
		int defJump = offset + 1;
		// Operands start on the next multiple of 4 from the method start; at offset 5, 6 rounds up
		// to 8, so defJump becomes 3.
		defJump = defJump + 3 & ~3; // aligned to 4 bytes boundary
		defJump = defJump - offset; // relative offset
		BasicBlock block = blockStream[offset + first.readInt(defJump)];
		visitBlock(block);
		int pairCount = first.readInt(defJump + 4); // number of match/offset pairs
		// Pairs start after default and count; each pair is match then offset, so +4 reaches the
		// first jump offset and each step is 8 bytes.
		int ofs = defJump + 12;
		for (int i = -1; ++i < pairCount;) {
			block = blockStream[offset + first.readInt(ofs)];
			visitBlock(block);
			ofs += 8;
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @com.fenreren.soar.classfile.NodeVisitor#visitKind14(com.fenreren.soar.classfile.
	 * Instruction)
	 */
	@Override
	public void visitKind14(Instruction first) {
		visitFallThrough(first);
	}
	
	/*
	 * (non-Javadoc)
	 * @com.fenreren.soar.classfile.NodeVisitor#visitKind23(com.fenreren.soar.classfile.
	 * Instruction)
	 */
	@Override
	public void visitKind23(Instruction first) {
		visitFallThrough(first);
	}
	
	/*
	 * (non-Javadoc)
	 * @com.fenreren.soar.classfile.NodeVisitor#visitKind24(com.fenreren.soar.classfile.
	 * Instruction)
	 */
	@Override
	public void visitKind24(Instruction ins) {
		// Conditional branches walk the fall through first, then the branch target at a 2 byte
		// signed offset.
		visitFallThrough(ins);
		int offset = ins.address;
		int next = offset + ins.readShort(1);
		BasicBlock block = blocksByOffset[next];
		visitBlock(block);
	}
	
	/*
	 * (non-Javadoc)
	 * @com.fenreren.soar.classfile.NodeVisitor#visitKind25(com.fenreren.soar.classfile.
	 * Instruction)
	 */
	@Override
	public void visitKind25(Instruction first) {
		visitFallThrough(first);
	}
	
	/*
	 * (non-Javadoc)
	 * @com.fenreren.soar.classfile.NodeVisitor#visitKind1(com.fenreren.soar.classfile.
	 * Instruction)
	 */
	@Override
	public void visitKind1(Instruction first) {
		visitFallThrough(first);
	}
	
	/*
	 * (non-Javadoc)
	 * @com.fenreren.soar.classfile.NodeVisitor#visitKind19(com.fenreren.soar.classfile.
	 * Instruction)
	 */
	@Override
	public void visitKind19(Instruction first) {
		visitFallThrough(first);
	}
	
	/*
	 * (non-Javadoc)
	 * @com.fenreren.soar.classfile.NodeVisitor#visitKind18(com.fenreren.soar.classfile.
	 * Instruction)
	 */
	@Override
	public void visitKind18(Instruction first) {
		visitFallThrough(first);
	}
	
	/*
	 * (non-Javadoc)
	 * @com.fenreren.soar.classfile.NodeVisitor#visitKind11(com.fenreren.soar.classfile.
	 * Instruction)
	 */
	@Override
	public void visitKind11(Instruction first) {
	}
	
	/*
	 * (non-Javadoc)
	 * @com.fenreren.soar.classfile.NodeVisitor#visitKind2(com.fenreren.soar.classfile.
	 * Instruction)
	 */
	@Override
	public void visitKind2(Instruction first) {
		visitFallThrough(first);
	}
	
	/*
	 * (non-Javadoc)
	 * @com.fenreren.soar.classfile.NodeVisitor#visitKind5(com.fenreren.soar.classfile.
	 * Instruction)
	 */
	@Override
	public void visitKind5(Instruction first) {
		visitFallThrough(first);
	}
	
	/*
	 * (non-Javadoc)
	 * @com.fenreren.soar.classfile.NodeVisitor#visitKind26(com.fenreren.soar.classfile.
	 * Instruction)
	 */
	@Override
	public void visitKind26(Instruction first) {
		BasicBlock[] blockStream = blocksByOffset;
		int offset = first.address;
		int defJump = offset + 1;
		defJump = defJump + 3 & ~3; // aligned to 4 bytes boundary
		defJump = defJump - offset; // relative offset
		BasicBlock block = blockStream[offset + first.readInt(defJump)];
		visitBlock(block);
		int low = first.readInt(defJump + 4); // low bounds
		int high = first.readInt(defJump + 8); // high bounds
		// The jump table starts after default, low and high, with one 4 byte offset for each value
		// from low to high inclusive.
		int ofs = defJump + 12;
		for (int i = -1; ++i <= high - low;) {
			block = blockStream[offset + first.readInt(ofs)];
			visitBlock(block);
			ofs += 4;
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @com.fenreren.soar.classfile.NodeVisitor#visitKind13(com.fenreren.soar.classfile.
	 * Instruction)
	 */
	@Override
	public void visitKind13(Instruction first) {
	}
	
	/*
	 * (non-Javadoc)
	 * @com.fenreren.soar.classfile.NodeVisitor#visitKind9(com.fenreren.soar.classfile.
	 * Instruction)
	 */
	@Override
	public void visitKind9(Instruction first) {
		visitFallThrough(first);
	}
	
	/*
	 * (non-Javadoc)
	 * @com.fenreren.soar.classfile.NodeVisitor#visitKind28(com.fenreren.soar.classfile.
	 * Instruction)
	 */
	@Override
	public void visitKind28(Instruction first) {
		visitFallThrough(first);
	}
	
}
