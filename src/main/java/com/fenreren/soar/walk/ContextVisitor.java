package com.fenreren.soar.walk;

import com.fenreren.soar.classfile.FieldInfo;
import com.fenreren.soar.code.BasicBlock;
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
import com.fenreren.soar.analysis.AnalysisContext;

/**
 * Visitor on method code that reports to the analysis context the fields
 * read and written by field nodes. All other nodes are ignored.
 */
public class ContextVisitor extends com.fenreren.soar.code.CodeVisitor {
	
	/** Context notified of the visited fields. */
	protected AnalysisContext context;
	
	/**
	 * 	Initialize the context to notify.
	 */
	public ContextVisitor(AnalysisContext context) {
		// The context is kept as given; every field read or write found later is reported to it.
		this.context = context;
	}
	
	/**
	 * Visits each basic block of the code.
	 */
	@Override
	public void visit(MethodCode code) {
		BasicBlock[] blocks = code.blocks;
		int length = blocks.length;
		for (int i = 0; i < length; i++) {
			blocks[i].accept(this);
		}
	}

	/**
	 * Visits the nodes of the block, then its jump if any.
	 */
	@Override
	public void visitBlock(BasicBlock block) {
		// Only FieldReadNode and FieldWriteNode report fields, so the jump visit reports nothing
		// but keeps the traversal complete.
		block.nodes.accept(this);
		if (block.jump != null)
			block.jump.accept(this);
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
	 * Does nothing.
	 */
	@Override
	public void visit(LocalStoreNode node) {
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void visit(ConstNode node) {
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
	public void visit(SyncNode node) {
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
	public void visit(PrePostNode node) {
	}

	/**
	 * Reports the read field to the context.
	 */
	@Override
	public void visit(FieldReadNode node) {
		// A field read several times is reported once per read; deduplication, if any, is left to
		// the context.
		report(node.field);
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void visit(IncDecNode node) {
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void visit(InstrCall stmt) {
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void visit(BinaryOpNode nodeStmt) {
	}

	/**
	 * Reports the written field to the context.
	 */
	@Override
	public void visit(FieldWriteNode node) {
		report(node.field);
	}
	
	/**
	 * Reports the field to the context.
	 * 
	 * @param field field to report
	 */
	private void report(FieldInfo field) {
		context.registerField(field);
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void visit(InstrReturn node) {
	}

	/**
	 * Visits each node of the list.
	 */
	@Override
	public void visit(NodeList nodeList) {
		Node[] nodes = nodeList.nodes;
		// Bound comes from size() and the test is exclusive, unlike the other visitors that use
		// the inclusive lastIndex.
		int index = nodeList.size();
		int i = -1;
		while (++i < index)
			nodes[i].accept(this);
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void visit(FieldAccessNode node) {
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void visit(MethodRefNode node) {
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void visit(AssignStmtNode node) {
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void visit(CompareNode node) {
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void visit(IfNode nodeStmt) {
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void visit(StaticRefNode node) {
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
	public void visit(SpecialCallNode node) {
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void visit(StaticCallNode node) {
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void visit(CallNode node) {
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
	public void visitThrow(ThrowNode node) {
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
	public void visit(HandlerNode node) {
	}
}
