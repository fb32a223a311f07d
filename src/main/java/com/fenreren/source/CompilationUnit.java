package com.fenreren.source;

import com.fenreren.source.tree.Container;

/**
 * The source of one compilation unit: its characters, its top-level nodes and the container it
 * belongs to.
 */
public interface CompilationUnit {

	void setParent(Container parent);

	Container getParent();

	char[] getCharArray();

	/**
	 * Until isComplete() is true, these may be the nodes of only the part parsed so far.
	 */
	AstNode[] getAstNodeArray();

	/** The length of the parsed source. */
	int length();

	/** False while the unit waits for more of its source to be parsed. */
	boolean isComplete();
}
