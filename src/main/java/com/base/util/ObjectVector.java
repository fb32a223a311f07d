package com.base.util;

/**
 * A growable list of objects (add, size, copyInto, elementAt).
 */
public class ObjectVector extends java.util.Vector<Object> {
}
