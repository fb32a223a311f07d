package com.fenreren.source;

/**
 * A node of the syntax tree of a compilation unit.
 */
public interface AstNode {
}
