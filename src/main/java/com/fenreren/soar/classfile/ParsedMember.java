package com.fenreren.soar.classfile;

public class ParsedMember {
    public char[] nameChars;
    public char[] descChars;
    public int startOffset;
    public int length;
    public int flags;
    public com.fenreren.soar.types.TypeInfo[] argumentTypes;

    public ParsedMember(int start, int len, char[] name, char[] desc, int flags) {
        this.startOffset = start;
        this.length = len;
        this.flags = flags;
        this.descChars = desc;
        this.nameChars = name;
    }

    public int end() {
        return startOffset + length;
    }
}
