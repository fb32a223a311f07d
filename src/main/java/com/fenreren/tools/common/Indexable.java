package com.fenreren.tools.common;

/**
 * Something that is given an index in a table.
 */
public interface Indexable {

	int getIndex();

	/**
	 * The table sets the index of each entry; getIndex() reads it back.
	 */
	void setIndex(int index);
}
