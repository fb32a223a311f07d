package com.jvm.api.model.types;

/**
 * A type that can be the element of an array type.
 */
public interface TypeElement {
}
