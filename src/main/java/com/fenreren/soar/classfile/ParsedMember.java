/*
 * Records a member's name and descriptor chars, a slot number, its start offset and length, and
 * optional argument types.
 */
package com.fenreren.soar.classfile;

public class ParsedMember {
    public char[] nameChars;
    public char[] descChars;
    public int startOffset;
    public int length;
    public int slot;
    public com.fenreren.soar.types.TypeInfo[] argumentTypes;

    public ParsedMember(int start, int len, char[] name, char[] desc, int slot) {
        this.startOffset = start;
        this.length = len;
        this.slot = slot;
        this.descChars = desc;
        this.nameChars = name;
    }

    /**
     * Exclusive end: the offset just after the member's last unit.
     */
    public int end() {
        return startOffset + length;
    }
}
