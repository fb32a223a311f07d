package com.fenreren.soar.memory;

/**
 * A position in some memory, as an offset from its start; a subclass says which memory it points
 * into and when two positions are the same.
 */
public class Address {

	/** The offset from the start of the memory. */
	public int offset;

	public Address(int offset) {
		this.offset = offset;
	}

	/** The position d units further. */
	public Address plus(int d) {
		return new Address(offset + d);
	}

	/** True when that points at the same position of the same memory. */
	public boolean sameAs(Address that) {
		// Needs the exact class, so an instance of a subclass never equals a plain Address, even
		// at the same offset.
		return that != null && that.getClass() == Address.class && offset == that.offset;
	}

	public int hash() {
		// Equal offsets give equal hashes, matching sameAs.
		return offset;
	}

	@Override
	public String toString() {
		return Integer.toString(offset);
	}
}
