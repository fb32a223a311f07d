package com.base.util;

/**
 * Only the type of a field that the class model declares and never reads.
 */
public class TextBuffer {
}
