package com.fenreren.soar.walk;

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

/**
 * Helper visitor that counts the nodes of a basic block or method code and records which kinds of node were seen.
 */
public class NodeCounter extends com.fenreren.soar.code.CodeVisitor {
	
	/**
	 * Incremented by every counting visit; SyncNode and all flow nodes (handler, branch, throw,
	 * jump, switch) leave it unchanged.
	 */
	public int nodeCount; // number of counted node
	/**
	 * Set only by the MethodRefNode visit; flags stay true once set and are never cleared, so
	 * reuse across codes accumulates them.
	 */
	public boolean seenMethodRef;
	public boolean seenSync;
	public boolean seenSpecialCall;
	public boolean seenStaticCall;
	public boolean seenBinaryOp;
	public boolean seenAssign;
	public boolean seenFieldAccess;
	public boolean seenInstrCall;
	
	/**
	 * Visits the nodes of a code block, then its jump if any.
	 */
	@Override
	public void visitBlock(BasicBlock block){
		// Nodes are visited before the jump, so counts and flags from a block's nodes are always
		// recorded before its terminating flow node is reached.
		block.nodes.accept(this);
		if(block.jump!=null){
			block.jump.accept(this);
		}
	}
	
	/**
	 * Visits each code block of a method code.
	 */
	@Override
	public void visit(MethodCode code){
		BasicBlock[] blocks=code.blocks;
		for (BasicBlock block : blocks) {
			block.accept(this);
		}
	}

	/**
	 * Increments {@link #nodeCount}.
	 */
	@Override
	public void visit(NopNode node) {
		nodeCount++;
	}

	/**
	 * Increments {@link #nodeCount}.
	 */
	@Override
	public void visit(ConstNode node) {
		nodeCount++;
	}

	/**
	 * Increments {@link #nodeCount}.
	 */
	@Override
	public void visit(FieldReadNode node) {
		nodeCount++;
	}

	/**
	 * Sets {@link #seenSync} without counting the node.
	 */
	@Override
	public void visit(SyncNode node) {
		seenSync=true;
	}

	/**
	 * Increments {@link #nodeCount}.
	 */
	@Override
	public void visit(LocalStoreNode node) {
		nodeCount++;
	}

	/**
	 * Increments {@link #nodeCount}.
	 */
	@Override
	public void visit(PrePostNode node) {
		nodeCount++;
	}

	/**
	 * Increments {@link #nodeCount}.
	 */
	@Override
	public void visit(IncDecNode node) {
		nodeCount++;
	}

	/**
	 * Increments {@link #nodeCount}.
	 */
	@Override
	public void visit(ConditionalNode node) {
		nodeCount++;
		// A ConditionalNode is reported through the same flag as a BinaryOpNode.
		seenBinaryOp=true;
	}

	/**
	 * Increments {@link #nodeCount}.
	 */
	@Override
	public void visit(BinaryOpNode node) {
		nodeCount++;
		seenBinaryOp=true;
	}

	/**
	 * Increments {@link #nodeCount}.
	 */
	@Override
	public void visit(CastNode node) {
		nodeCount++;
	}

	/**
	 * Increments {@link #nodeCount}.
	 */
	@Override
	public void visit(MethodRefNode node) {
		nodeCount++;
		seenMethodRef=true;
	}

	/**
	 * Increments {@link #nodeCount}.
	 */
	@Override
	public void visit(AssignNode nodeExpr) {	
		nodeCount++;
		seenAssign=true;
	}

	/**
	 * Increments {@link #nodeCount}.
	 */
	@Override
	public void visit(FieldWriteNode node) {
		nodeCount++;
	}

	/**
	 * Increments {@link #nodeCount}.
	 */
	@Override
	public void visit(IfNode nodeStmt) {
		nodeCount++;
	}


	/**
	 * Increments {@link #nodeCount}.
	 */
	@Override
	public void visit(ArrayAccessNode node) {
		nodeCount++;
	}

	/**
	 * Increments {@link #nodeCount}.
	 */
	@Override
	public void visit(FieldAccessNode node) {
		nodeCount++;
		seenFieldAccess=true;
	}

	/**
	 * Increments {@link #nodeCount}.
	 */
	@Override
	public void visit(BinaryCompareNode node) {
		nodeCount++;
	}

	/**
	 * Increments {@link #nodeCount}.
	 */
	@Override
	public void visit(CompareNode node) {
		nodeCount++;
	}

	/**
	 * Increments {@link #nodeCount}.
	 */
	@Override
	public void visit(StaticRefNode node) {
		nodeCount++;
	}

	/**
	 * Increments {@link #nodeCount}.
	 */
	@Override
	public void visit(CallNode node) {
		nodeCount++;
	}
	
	/**
	 * Increments {@link #nodeCount}.
	 */
	@Override
	public void visit(SpecialCallNode node) {
		nodeCount++;
		seenSpecialCall=true;
	}
	
	/**
	 * Increments {@link #nodeCount}.
	 */
	@Override
	public void visit(StaticCallNode node) {
		nodeCount++;
		seenStaticCall=true;
	}

	/**
	 * Increments {@link #nodeCount}.
	 */
	@Override
	public void visit(AssignStmtNode node) {
		nodeCount++;
		seenAssign=true;
	}

	/**
	 * Increments {@link #nodeCount}.
	 */
	@Override
	public void visit(InstrReturn stmt) {
		nodeCount++;
	}

	/**
	 * Does nothing
	 */
	@Override
	public void visit(HandlerNode node) {}

	/**
	 * Does nothing
	 */
	@Override
	public void visit(BranchNode node) {}

	/**
	 * Does nothing
	 */
	@Override
	public void visitThrow(ThrowNode node) {}

	/**
	 * Does nothing
	 */
	@Override
	public void visit(JumpNode node) {}

	/**
	 * Does nothing.
	 */
	@Override
	public void visit(SwitchNode node) {}

	/**
	 * Visits each node of the list.
	 */
	@Override
	public void visit(NodeList nodeList){
		Node[] nodes = nodeList.nodes;
		int index = nodeList.lastIndex;
		int i = -1;
		// lastIndex is inclusive: with lastIndex 2, nodes 0, 1 and 2 are visited; an empty list
		// needs lastIndex -1.
		while( ++i <= index) {
			nodes[i].accept(this);
		}
	}

	/**
	 * Increments {@link #nodeCount}.
	 */
	@Override
	public void visit(InstrCall stmt) {
		// Counted like any other node but also flagged, so callers can tell calls apart from other
		// instructions.
		nodeCount++;
		seenInstrCall=true;
	}
}
