/*
 * A RodataSource with nothing to contribute: its lifecycle calls do nothing, and it hands out an
 * empty table and a zero-length key array.
 */
package com.fenreren.soar.linker.rodata;

import com.base.util.ObjectTable;

/**
 * @see PropertyTableBuilder
 *
 */
public class EmptyTableBuilder implements RodataSource {

	private ObjectTable table; 
	private String [] values;
	
	public EmptyTableBuilder() {
		table = new ObjectTable();
		values = new String[0];
	}
	
	/**{@inheritDoc}*/
	@Override
	public void stop() {
	}
	
	/**{@inheritDoc}*/
	@Override
	public void reset() {}
	
	/**{@inheritDoc}*/
	@Override
	public void update() {}

	/**{@inheritDoc}*/
	@Override
	public ObjectTable getTable() {
		return table;
	}
	
	/**{@inheritDoc}*/
	@Override
	public Object[] getKeys() {
		// Keys come from the constructor's zero-length array, not from table.keys(), so they stay
		// empty whatever the table holds.
		return values;
	}
	
}
