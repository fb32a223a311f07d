/*
 * Declares one callback per kind of code-tree node for double dispatch: a node's accept calls the
 * overload that matches its own type, so a subclass handles every kind in one place.
 * MethodCode.accept enters through visit(MethodCode). The order in which blocks and nodes are then
 * visited is left entirely to the subclass, since nothing here walks the tree.
 */
package com.fenreren.soar.code;

import com.fenreren.soar.code.flow.*;
import com.fenreren.soar.code.node.*;

/**
 * A visitor of the code tree: visit(MethodCode) is called on a method's code, visitBlock on each
 * block, and one visit method on each node.
 */
public abstract class CodeVisitor {

	public abstract void visit(MethodCode code);

	public abstract void visitBlock(BasicBlock block);

	/**
	 * ThrowNode.accept calls this instead of a visit overload, so a block's throw jump is handled
	 * here.
	 */
	public abstract void visitThrow(ThrowNode node);

	/**
	 * NodeList is itself a node, so a block's whole list can be handed to a visitor through its
	 * accept.
	 */
	public abstract void visit(NodeList list);

	public abstract void visit(NopNode node);

	public abstract void visit(AssignNode node);

	public abstract void visit(LocalStoreNode node);

	public abstract void visit(ConstNode node);

	public abstract void visit(CastNode node);

	public abstract void visit(SyncNode node);

	public abstract void visit(BinaryCompareNode node);

	public abstract void visit(PrePostNode node);

	public abstract void visit(FieldReadNode node);

	public abstract void visit(IncDecNode node);

	public abstract void visit(InstrCall node);

	public abstract void visit(BinaryOpNode node);

	public abstract void visit(FieldWriteNode node);

	public abstract void visit(InstrReturn node);

	public abstract void visit(FieldAccessNode node);

	public abstract void visit(MethodRefNode node);

	public abstract void visit(AssignStmtNode node);

	public abstract void visit(CompareNode node);

	public abstract void visit(IfNode node);

	public abstract void visit(StaticRefNode node);

	public abstract void visit(ArrayAccessNode node);

	public abstract void visit(ConditionalNode node);

	public abstract void visit(SpecialCallNode node);

	public abstract void visit(StaticCallNode node);

	public abstract void visit(CallNode node);

	public abstract void visit(SwitchNode node);

	public abstract void visit(BranchNode node);

	public abstract void visit(JumpNode node);

	public abstract void visit(HandlerNode node);
}
