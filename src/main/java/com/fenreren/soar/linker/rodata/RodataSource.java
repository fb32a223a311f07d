package com.fenreren.soar.linker.rodata;

import com.base.util.ObjectTable;
import com.fenreren.soar.engine.Lifecycle;

/**
 * All the rodata builders managed by the rodata writers are following this interface.
 * 
 */
public interface RodataSource extends Lifecycle {

	/**
	 * The table whose keys are returned by getKeys.
	 */
	ObjectTable getTable();

	/** 
	 * Returns the keys of the table.
	 */
	Object[] getKeys();

}
