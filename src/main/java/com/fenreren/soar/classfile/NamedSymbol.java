package com.fenreren.soar.classfile;

/**
 * A named symbol and its position, -1 by default.
 */
public class NamedSymbol extends ClassBase {

    public char[] name;
    public int position;
    /** Set when code refers to the symbol. */
    public boolean referenced;

    public NamedSymbol(char[] name) {
        this.name = name;
        // -1 means that no position has been assigned.
        this.position = -1;
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visitNamedSymbol(this);
    }

    @Override
    public String toString() {
        return new String(name) + " @" + position;
    }
}
