package com.fenreren.soar.code;

/**
 * Marks the parts of the class model that descriptors are read from.
 */
public interface DescriptorSource {
}
