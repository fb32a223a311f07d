package com.fenreren.soar.source;

/**
 * Only the type of a field that the class model declares and never reads.
 */
public class SourceReader {
}
