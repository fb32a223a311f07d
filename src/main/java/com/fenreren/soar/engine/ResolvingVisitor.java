package com.fenreren.soar.engine;

import com.fenreren.soar.classfile.Attribute;
import com.fenreren.soar.classfile.LoadedClass;
import com.fenreren.soar.code.BasicBlock;
import com.fenreren.soar.code.ClassRef;
import com.fenreren.soar.code.MethodCode;
import com.fenreren.soar.code.flow.BranchNode;
import com.fenreren.soar.code.flow.HandlerNode;
import com.fenreren.soar.code.flow.JumpNode;
import com.fenreren.soar.code.flow.SwitchNode;
import com.fenreren.soar.code.flow.ThrowNode;
import com.fenreren.soar.code.node.ArrayAccessNode;
import com.fenreren.soar.code.node.AssignNode;
import com.fenreren.soar.code.node.AssignStmtNode;
import com.fenreren.soar.code.node.BinaryCompareNode;
import com.fenreren.soar.code.node.BinaryOpNode;
import com.fenreren.soar.code.node.CallNode;
import com.fenreren.soar.code.node.CastNode;
import com.fenreren.soar.code.node.CompareNode;
import com.fenreren.soar.code.node.ConditionalNode;
import com.fenreren.soar.code.node.ConstNode;
import com.fenreren.soar.code.node.FieldAccessNode;
import com.fenreren.soar.code.node.FieldReadNode;
import com.fenreren.soar.code.node.FieldWriteNode;
import com.fenreren.soar.code.node.IfNode;
import com.fenreren.soar.code.node.IncDecNode;
import com.fenreren.soar.code.node.InstrCall;
import com.fenreren.soar.code.node.InstrReturn;
import com.fenreren.soar.code.node.LocalStoreNode;
import com.fenreren.soar.code.node.MethodRefNode;
import com.fenreren.soar.code.node.Node;
import com.fenreren.soar.code.node.NodeList;
import com.fenreren.soar.code.node.NopNode;
import com.fenreren.soar.code.node.PrePostNode;
import com.fenreren.soar.code.node.SpecialCallNode;
import com.fenreren.soar.code.node.StaticCallNode;
import com.fenreren.soar.code.node.StaticRefNode;
import com.fenreren.soar.code.node.SyncNode;

/**
 * Resolving visitor on instructions. Makes the code generator visit the
 * classes, methods and fields referenced by the instructions of a method
 * code, then the classes referenced by the code.
 */
public class ResolvingVisitor extends com.fenreren.soar.code.CodeVisitor {

	/**
	 * Target code generator.
	 */
	public CodeGenerator generator;

    /**
     * Method code being visited.
     */
    private MethodCode currentCode;
	
	/**
	 * Construct a new resolve visitor with the given code generator as target.
	 * @param generator
	 */
	public ResolvingVisitor(CodeGenerator generator) {
		this.generator = generator;
	}

	/**
	 * Visits each basic block of the code, then makes the generator visit
	 * the classes referenced by the code.
	 */
	@Override
	public void visit(MethodCode code) {
		BasicBlock[] blocks = code.blocks;
		final int length = blocks.length;
        // Stored before any block is visited because InstrCall needs the method's owner loader.
        this.currentCode  = code;
		for (int i = 0; i < length; i++) {
			blocks[i].accept(this);
		}
		
		final ClassRef[] vec = code.classRefs;
		// lastClassRef is inclusive: with lastClassRef 3, refs 3 down to 0 are visited; -1 visits
		// none.
		int i = code.lastClassRef + 1;
		while (--i >= 0) {
			LoadedClass k;
			// Refs whose type is not resolved are skipped.
			if ((k = vec[i].type) != null) {
				k.accept(generator);
			}
		}
	}

	/**
	 * Visits the nodes of the block, then its jump if any.
	 */
	@Override
	public void visitBlock(BasicBlock block) {
		block.nodes.accept(this);
		if (block.jump != null)
			block.jump.accept(this);
	}
	
	/**
	 * Visits each node of the list.
	 */
	@Override
	public void visit(NodeList nodeList) {
		int i = -1;
		Node[] nodes = nodeList.nodes;
		int index = nodeList.lastIndex;
		while (++i <= index)
			nodes[i].accept(this);
	}
	

    /**
     * Does nothing.
     */
	@Override
	public void visit(NopNode node) {
	}

    /**
     * Does nothing.
     */
	@Override
	public void visit(AssignNode nodeExpr) {
	}

    /**
     * Visits the stored value.
     */
	@Override
	public void visit(LocalStoreNode node) {
		// Only the stored value is visited; the local itself has nothing to resolve.
		node.value.accept(this);
	}

    /**
     * Marks the string that the constant loads, if any, as visited in the pool.
     */
	@Override
	public void visit(ConstNode node) {
		if (node.string != null)
			generator.context.classPool.intern(node.string).visited = true;
	}

    /**
     * Does nothing.
     */
	@Override
	public void visitThrow(ThrowNode node) {
	}

    /**
     * Does nothing.
     */
	@Override
	public void visit(CastNode nodeExpr) {
	}

    /**
     * Does nothing.
     */
	@Override
	public void visit(SpecialCallNode node) {
	}

    /**
     * Resolve the target.
     */
	@Override
	public void visit(SyncNode node) {
		node.target.accept(generator);
	}

    /**
     * Resolve the target.
     */
	@Override
	public void visit(HandlerNode node) {
		node.target.accept(generator);
	}

    /**
     * Does nothing.
     */
	@Override
	public void visit(BranchNode node) {
	}

    /**
     * Does nothing.
     */
	@Override
	public void visit(JumpNode node) {
	}

    /**
     * Does nothing.
     */
	@Override
	public void visit(BinaryCompareNode nodeExpr) {
	}

    /**
     * Does nothing.
     */
	@Override
	public void visit(CallNode node) {
	}


    /**
     * Resolve the owner of the field.
     */
	@Override
	public void visit(PrePostNode node) {
		// Only the owner class is resolved here; the field itself is not, unlike FieldReadNode and
		// FieldWriteNode.
		node.field.owner.accept(generator);
	}

    /**
     * Resolve the owner of the field then the field.
     */
	@Override
	public void visit(FieldReadNode node) {
		// Owner is resolved before the field so the field's class is known to the generator first.
		node.field.owner.accept(generator);
		node.field.accept(generator);
	}

    /**
     * Resolve the target.
     */
	@Override
	public void visit(IncDecNode node) {
        node.target.accept(generator);
	}

    /**
     * Resolve the abstract method reference, if any, then the method.
     */
	@Override
	public void visit(InstrCall stmt) {
		if (stmt.abstractMethod != null) {
			stmt.abstractMethod.accept(generator);
			char[] abstractMethodName = stmt.abstractMethod.getNameAndDescriptor();
			// The abstract method name is registered with the loader of the class owning the
			// method being visited.
			Attribute loader = currentCode.method.owner.loader;
			generator.context.addAbstractMethod(abstractMethodName, loader);
		}
        // The concrete method is resolved in every case, after any abstract reference.
        stmt.method.accept(generator);
    }

    /**
     * Does nothing.
     */
	@Override
	public void visit(SwitchNode node) {
	}

    /**
     * Does nothing.
     */
	@Override
	public void visit(BinaryOpNode nodeStmt) {
	}

    /**
     * Resolve the owner of the field then the field.
     */
	@Override
	public void visit(FieldWriteNode node) {
        node.field.owner.accept(generator);
		node.field.accept(generator);
	}

    /**
     * Does nothing.
     */
	@Override
	public void visit(InstrReturn node) {
	}

    /**
     * Does nothing.
     */
	@Override
	public void visit(CompareNode node) {
	}

    /**
     * Resolve the target.
     */
	@Override
	public void visit(FieldAccessNode node) {
		node.target.accept(generator);
	}

    /**
     * Resolve the target.
     */
	@Override
	public void visit(MethodRefNode node) {
        node.target.accept(generator);
	}

    /**
     * Resolve the target.
     */
	@Override
	public void visit(AssignStmtNode node) {
        node.target.accept(generator);
	}


    /**
     * Does nothing.
     */
	@Override
	public void visit(IfNode nodeStmt) {
	}

    /**
     * Resolve the owner of the member.
     */
	@Override
	public void visit(StaticRefNode node) {
		// Only the owner of the member is resolved, not the member itself.
		node.member.owner.accept(generator);
	}

    /**
     * Does nothing.
     */
	@Override
	public void visit(ArrayAccessNode node) {
	}

    /**
     * Does nothing.
     */
	@Override
	public void visit(ConditionalNode node) {
	}

    /**
     * Does nothing.
     */
	@Override
	public void visit(StaticCallNode nodeExpr) {
	}
}
