/*
 * Declares one visit overload per node kind. Each node's accept passes itself, so the overload is
 * chosen by the node's own class: StaticMethodNode and StaticFieldNode reach their own overloads,
 * not the MemberNode one.
 */
package ist.tree;

import ist.tree.node.ClassNode;
import ist.tree.node.CodeDebugNode;
import ist.tree.node.DeprecatedNode;
import ist.tree.node.InnerClassNode;
import ist.tree.node.InstrumentationNode;
import ist.tree.node.InterfaceNode;
import ist.tree.node.MemberNode;
import ist.tree.node.MemberTableNode;
import ist.tree.node.OuterClassNode;
import ist.tree.node.SourceDebugNode;
import ist.tree.node.SourceFileNode;
import ist.tree.node.StaticFieldNode;
import ist.tree.node.StaticMethodNode;
import ist.tree.node.SyntheticNode;
import ist.tree.node.detail.DetailNode;

/**
 * A visitor of the tree of a class: each node calls the visit method of its kind.
 */
public interface TreeVisitor {

	void visit(ClassNode node);

	void visit(InterfaceNode node);

	/**
	 * No accept method walks children, so a visitor that needs a class's children or a table's
	 * members must call their accept methods itself.
	 */
	void visit(MemberTableNode node);

	void visit(MemberNode node);

	void visit(DetailNode node);

	void visit(StaticMethodNode node);

	void visit(StaticFieldNode node);

	void visit(InnerClassNode node);

	void visit(OuterClassNode node);

	void visit(SourceFileNode node);

	void visit(SourceDebugNode node);

	void visit(SyntheticNode node);

	void visit(InstrumentationNode node);

	void visit(DeprecatedNode node);

	void visit(CodeDebugNode node);
}
