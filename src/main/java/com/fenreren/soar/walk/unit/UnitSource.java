package com.fenreren.soar.walk.unit;

import com.fenreren.source.AstNode;
import com.fenreren.source.CompilationUnit;
import com.fenreren.source.tree.Container;

/**
 * Compilation unit made of a character array, without members.
 * It is always complete.
 */
public class UnitSource implements CompilationUnit {
	
	/** Character array describing the source. */
	public char[] chars;
	
	/**
	 *	Parent element.
	 */
	public Container parent;
	
	/** Reference members */
	public AstNode[] members;
	
	/**
	 * Constructor.
	 * @param chars character source
	 */
	public UnitSource(char[] chars) {
		// Members are an empty array rather than null, so callers can iterate them without a null
		// check.
		this.chars = chars;
		this.members = new AstNode[0];
	}
	
	/**
	 * Set the source parent.
	 * @param parent
	 */
	@Override
	public void setParent(Container parent) {
		this.parent = parent;
	}

	/**
	 * Returns the source characters.
	 */
	@Override
	public char[] getCharArray() {
		return this.chars;
	}

	/**
	 * Returns the members, always empty.
	 */
	@Override
	public AstNode[] getAstNodeArray() {
		return this.members;
	}

	/** 
	 * Always 0.
	 */
	@Override
	public int length() {
		// Reports zero length even when chars is not empty.
		return 0;
	}

	/**
	 * Always <code>true</code>.
	 */
	@Override
	public boolean isComplete() {
		// Always complete, so nothing waits for further parsing of this unit.
		return true;
	}

	/**
	 * Returns the source parent.
	 */
	@Override
	public Container getParent() {
		return this.parent;
	}

}
