package com.fenreren.soar.engine.resource;

import com.fenreren.soar.classfile.MethodInfo;

/**
 * The argument words of the selected methods: count is the most words one of them takes, method
 * that one, limit the most the target allows.
 */
public class ResourceType {

	/**
	 * Only raised, never lowered, by MainUnit.reset.
	 */
	public int count;
	public MethodInfo method;
	public int limit;

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public int getCount() {
		return count;
	}
}
