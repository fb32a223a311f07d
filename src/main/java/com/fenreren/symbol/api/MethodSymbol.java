package com.fenreren.symbol.api;

/**
 * A method: its owner, name, descriptor and virtual table slot.
 */
public interface MethodSymbol extends Symbol {

	Symbol getOwner();

	char[] getDescriptor();

	/**
	 * The index of this method's slot in the virtual table of its class.
	 */
	int getVtableSlot();

	void setVtableSlot(int slot);
}
