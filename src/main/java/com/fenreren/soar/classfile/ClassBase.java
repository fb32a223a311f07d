package com.fenreren.soar.classfile;

/**
 * Base for nodes that can be visited by a {@link NodeVisitor}.
 */
public abstract class ClassBase {
    /** Visited flag. */
    public boolean visited;

    /** Dispatch to the visitor. */
    public abstract void accept(NodeVisitor visitor);
}
