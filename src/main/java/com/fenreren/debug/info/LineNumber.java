package com.fenreren.debug.info;

/**
 * Only the type of a field that the class model declares and never reads.
 */
public class LineNumber {
}
