/*
 * Predicate on entry names; listEntries keeps a name only when accept returns true.
 */
package com.fenreren.soar.classfile;

public interface NameFilter
{
	public boolean accept(String name);
}
