package com.fenreren.soar.image.resource;

/**
 * The name a program reads a resource of the image by.
 */
public class ResourceName {

	public final String name;

	public ResourceName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		// Returns the bare name so it prints as the program reads it.
		return name;
	}
}
