/*
 * Turns the instructions of a method's walked blocks into code-tree nodes, resolving the classes,
 * fields and methods they name through the NameResolver. build first puts a HandlerNode where each
 * exception handler starts, then feeds each instruction to its visitKind method. That method
 * appends a node to the current block, sets the block's jump, or records a ClassRef in the
 * MethodCode. A failed resolution throws ClassFormatErrors, which build reports and then
 * continues, so only that instruction's node is lost.
 */
package com.fenreren.soar.code;

import com.fenreren.soar.classfile.Attribute;
import com.fenreren.soar.classfile.ClassReader;
import com.fenreren.soar.classfile.Instruction;
import com.fenreren.soar.classfile.LoadedClass;
import com.fenreren.soar.classfile.MethodInfo;
import com.fenreren.soar.classfile.NameResolver;
import com.fenreren.soar.classfile.NodeVisitor;
import com.fenreren.soar.code.flow.BranchNode;
import com.fenreren.soar.code.flow.HandlerNode;
import com.fenreren.soar.code.flow.JumpNode;
import com.fenreren.soar.code.flow.SwitchNode;
import com.fenreren.soar.code.flow.ThrowNode;
import com.fenreren.soar.code.node.ArrayAccessNode;
import com.fenreren.soar.code.node.BinaryOpNode;
import com.fenreren.soar.code.node.CastNode;
import com.fenreren.soar.code.node.CompareNode;
import com.fenreren.soar.code.node.ConstNode;
import com.fenreren.soar.code.node.FieldReadNode;
import com.fenreren.soar.code.node.FieldWriteNode;
import com.fenreren.soar.code.node.InstrCall;
import com.fenreren.soar.code.node.InstrReturn;
import com.fenreren.soar.error.ClassFormatErrors;

import ist.generic.error.ErrorReporter;

/**
 * Builds the nodes of each reachable block of a method from its instructions (after the
 * FlowAnalyzer made the blocks), resolving the classes, fields and methods they name through the
 * NameResolver. A reference that does not resolve is reported and gives no node.
 */
public class TreeBuilder extends NodeVisitor {

	private final NameResolver resolver;
	private final ErrorReporter errors;
	private final com.fenreren.soar.analysis.Platform platform;
	/**
	 * These hold the method code and block being built, and the visit methods write into them, so
	 * they only mean something while build runs; build sets block before visiting that block's
	 * instructions.
	 */
	private MethodCode code;
	private BasicBlock block;

	public TreeBuilder(NameResolver resolver, com.fenreren.soar.analysis.AnalysisContext context) {
		this.resolver = resolver;
		this.errors = context.reporter;
		this.platform = context.platform;
	}

	/**
	 * Expects method.codeReader to hold the blocks from the flow analysis; no instruction of a
	 * block without walked set is visited.
	 */
	public void build(MethodInfo method) {
		code = method.codeReader;
		// Each handler block starts with the class it catches (a catch-all catches Throwable).
		for (int i = method.exceptionCount; --i >= 0;) {
			LoadedClass caught = method.getExceptionType(i);
			// basicBlocks is indexed by pc, so the node lands in the block starting at the
			// handler.
			method.basicBlocks[method.getExceptionHandlerPc(i)].nodes.add(new HandlerNode(caught != null ? caught : Attribute.throwableClass));
		}
		Instruction[] instructions = method.instructions;
		for (int b = code.blocks.length; --b >= 0;) {
			block = code.blocks[b];
			if (block.walked) {
				// instructions is indexed by byte offset: a block from 10 to 16 holding two 3-byte
				// instructions visits offsets 10 and 13.
				for (int offset = block.start; offset < block.end; offset += instructions[offset].size()) {
					try {
						instructions[offset].accept(this);
					} catch (ClassFormatErrors e) {
						errors.report(e);
						platform.addError(method, e);
					}
				}
			}
		}
	}

	/** The constant-pool index that follows the opcode. */
	private static int index(Instruction in) {
		// The mask makes the index unsigned: bytes 0x80 0x01 read as the short -32767, and &
		// 0xFFFF gives 32769.
		return in.readShort(1) & 0xFFFF;
	}

	private void fieldNode(Instruction in, boolean isStatic) {
		// getstatic, getfield are even opcodes; putstatic, putfield odd
		boolean read = (in.opcode & 1) == 0;
		com.fenreren.soar.classfile.FieldInfo field = resolver.resolveField(in.method, index(in), isStatic);
		block.nodes.add(read ? new FieldReadNode(field) : new FieldWriteNode(field));
	}

	private void call(Instruction in, boolean virtual) {
		// The flag tells the resolver whether the call is invokespecial (0xb7).
		MethodInfo method = resolver.resolveMethod(in.method, index(in), in.opcode == (byte) 0xb7);
		// Only a dispatching call to an abstract method records it as abstractMethod; otherwise
		// that is null.
		block.nodes.add(new InstrCall(method, virtual && method.isAbstract() ? method : null));
	}

	private void classRef(Instruction in) {
		code.addClassRef(new ClassRef(resolver.resolveType(in.method, index(in))));
	}

	@Override
	public void visitKind19(Instruction in) {
		// The NameResolver takes no interface as a method's owner, so the interface is resolved,
		// then its method looked up.
		ClassReader classFile = in.method.owner.classFile;
		// In a member-reference pool entry the tag byte is followed by the two-byte class index,
		// hence offsets[index] + 1.
		LoadedClass type = resolver.resolveType(in.method, classFile.readUnsignedShort(classFile.offsets[index(in)] + 1));
		char[] name = classFile.readMemberName(index(in), resolver.config.symbolTable);
		char[] descriptor = classFile.readMemberDescriptor(index(in), resolver.config.symbolTable);
		MethodInfo method = type.findMethod(name, descriptor);
		// The throw is caught by build, so an interface method that is not found adds no
		// InstrCall.
		if (method == null) {
			throw new ClassFormatErrors().unresolvedMember(type + "." + new String(name) + new String(descriptor), in.method.describe());
		}
		block.nodes.add(new InstrCall(method, method.isAbstract() ? method : null));
	}

	@Override
	public void visitKind28(Instruction in) {
		// ldc of a class constant refers to the class; a string constant carries its pooled
		// string; other constants are values
		ClassReader classFile = in.method.owner.classFile;
		// ldc (0x12) has a one-byte index: bytes 0x12 0x07 read as 0x1207, and & 0xFF keeps 7.
		// Other opcodes here use the two-byte index.
		int index = in.opcode == 0x12 ? in.readShort(0) & 0xFF : index(in);
		if (classFile.readUnsignedByte(classFile.offsets[index]) == ClassReader.TAG_CLASS) {
			code.addClassRef(new ClassRef(resolver.resolveType(in.method, index)));
		}
		block.nodes.add(new ConstNode(classFile.readStringConstant(index, resolver.config.symbolTable)));
	}

	/**
	 * Kinds with empty bodies add no node, set no jump and resolve nothing.
	 */
	@Override public void visitKind1(Instruction in) { }
	@Override public void visitKind2(Instruction in) { block.nodes.add(new ConstNode(null)); }
	@Override public void visitKind3(Instruction in) { }
	@Override public void visitKind4(Instruction in) { }
	@Override public void visitKind5(Instruction in) { block.nodes.add(new ArrayAccessNode()); }
	@Override public void visitKind6(Instruction in) { }
	@Override public void visitKind7(Instruction in) { block.nodes.add(new ArrayAccessNode()); }
	@Override public void visitKind8(Instruction in) { fieldNode(in, false); }
	@Override public void visitKind9(Instruction in) { block.nodes.add(new CastNode()); }
	@Override public void visitKind10(Instruction in) { block.nodes.add(new CompareNode()); }
	@Override public void visitKind11(Instruction in) { block.nodes.add(new InstrReturn()); }
	@Override public void visitKind12(Instruction in) { fieldNode(in, true); }
	/**
	 * Jump kinds set the block's jump instead of appending; a second one in a block would replace
	 * the first.
	 */
	@Override public void visitKind13(Instruction in) { block.jump = new ThrowNode(); }
	@Override public void visitKind14(Instruction in) { call(in, true); }
	@Override public void visitKind15(Instruction in) { block.nodes.add(new BinaryOpNode()); }
	@Override public void visitKind16(Instruction in) { call(in, false); }
	@Override public void visitKind17(Instruction in) { }
	@Override public void visitKind18(Instruction in) { call(in, false); }
	@Override public void visitKind20(Instruction in) { classRef(in); }
	@Override
	public void visitKind21(Instruction in) {
		// the array class: of the primitive type newarray names, of the class anewarray names, or
		// the one multianewarray names
		Attribute loader = in.method.owner.loader;
		LoadedClass array;
		// newarray's one-byte type code follows the opcode and is extracted as in visitKind28.
		if (in.opcode == (byte) 0xbc) {
			array = loader.resolvePrimitiveArray(in.readShort(0) & 0xFF);
		} else if (in.opcode == (byte) 0xbd) {
			// anewarray names the element class, so the array class is found by that class's name.
			array = loader.getArrayType(resolver.resolveType(in.method, index(in)).name);
		} else {
			array = resolver.resolveType(in.method, index(in));
		}
		array.link();
		code.addClassRef(new ClassRef(array));
	}
	@Override public void visitKind22(Instruction in) { }
	/**
	 * The ClassRef comes first, so a type that fails to resolve leaves no CastNode either.
	 */
	@Override public void visitKind23(Instruction in) { classRef(in); block.nodes.add(new CastNode()); }
	@Override public void visitKind24(Instruction in) { block.jump = new BranchNode(); }
	@Override public void visitKind25(Instruction in) { }
	@Override public void visitKind26(Instruction in) { block.jump = new SwitchNode(); }
	@Override public void visitKind27(Instruction in) { block.jump = new SwitchNode(); }
	@Override public void visitGoto(Instruction in) { block.jump = new JumpNode(); }
}
