package com.fenreren.soar.image.ref;

import com.fenreren.soar.image.ImageRef;

/**
 * A reference that holds its address as it was read, with nothing to resolve.
 */
public class AddressRef extends ImageRef {

	/**
	 * The address is used exactly as given; nothing maps it later.
	 */
	public AddressRef(int address) {
		super(address);
	}
}
