/*
 * Collects the member array of a tree and looks members up by name. The constructor sends this
 * visitor over the given root. Class and interface nodes pass the visit on to their children. A
 * member table node stores its members in entries, and every other node kind is ignored.
 * findEntryByName works only after a member table node has been reached.
 */
package com.fenreren.soar.classfile;

import com.base.util.CharArrays;
import ist.tree.TreeVisitor;
import ist.tree.node.ClassNode;
import ist.tree.node.CodeDebugNode;
import ist.tree.node.CompositeNode;
import ist.tree.node.DeprecatedNode;
import ist.tree.node.InnerClassNode;
import ist.tree.node.InstrumentationNode;
import ist.tree.node.InterfaceNode;
import ist.tree.node.MemberNode;
import ist.tree.node.MemberTableNode;
import ist.tree.node.Node;
import ist.tree.node.OuterClassNode;
import ist.tree.node.SourceDebugNode;
import ist.tree.node.SourceFileNode;
import ist.tree.node.StaticFieldNode;
import ist.tree.node.StaticMethodNode;
import ist.tree.node.SyntheticNode;
import ist.tree.node.detail.DetailNode;

/**
 * Collects the member table of a tree and finds its entries by name.
 */
public class MemberFinder implements TreeVisitor {
	protected MemberNode[] entries;

	/**
	 * The walk runs inside the constructor, so entries is filled before any lookup.
	 */
	public MemberFinder(CompositeNode root) {
		root.accept(this);
	}

	/**
	 * Scans from the last entry down to index 1 using CharArrays.equal and returns the
	 * highest-index match, or null. A one-entry table therefore never matches.
	 */
	public MemberNode findEntryByName(char[] utf8) {
		MemberNode[] features = entries;
		int i = features.length;
		// entry 0 is never matched
		while (--i >= 1) {
			if (CharArrays.equal(utf8, features[i].name))
				return features[i];
		}
		return null;
	}

	@Override
	public void visit(ClassNode node) {
		visitChildren(node);
	}

	@Override
	public void visit(InterfaceNode node) {
		visitChildren(node);
	}

	/**
	 * Children are visited from last to first. If several member tables are reached, the
	 * lowest-index one is stored last and kept.
	 */
	public void visitChildren(CompositeNode node) {
		Node[] childElements = node.children;
		int index = childElements.length;
		while (--index >= 0)
			childElements[index].accept(this);
	}

	@Override
	public void visit(MemberTableNode node) {
		entries = node.members;
	}

	@Override
	public void visit(MemberNode node) {
	}

	@Override
	public void visit(DetailNode node) {
	}

	@Override
	public void visit(StaticMethodNode node) {
	}

	@Override
	public void visit(StaticFieldNode node) {
	}

	@Override
	public void visit(InnerClassNode node) {
	}

	@Override
	public void visit(OuterClassNode node) {
	}

	@Override
	public void visit(SourceFileNode node) {
	}

	@Override
	public void visit(SourceDebugNode node) {
	}

	@Override
	public void visit(SyntheticNode node) {
	}

	@Override
	public void visit(InstrumentationNode node) {
	}

	@Override
	public void visit(DeprecatedNode node) {
	}

	@Override
	public void visit(CodeDebugNode node) {
	}
}
