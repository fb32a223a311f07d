package com.fenreren.soar.types;

/**
 * Only the type of a field that the class model declares and never reads.
 */
public class TypeInfo {
}
