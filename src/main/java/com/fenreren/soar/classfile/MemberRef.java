/*
 * Holds a field or method's owner, name, descriptor and access bits. It answers flag queries and
 * accessibility checks against another class, and builds a cached key from the owner's mangled
 * name, the kind name, the mangled member name and descriptor tokens.
 */
package com.fenreren.soar.classfile;

public abstract class MemberRef extends ClassBase {
    public LoadedClass owner;
    public char[] name;
    public char[] descriptor;
    public int accessFlags;
    public int index;
    public int extraFlags;
    private String key;

    public MemberRef(LoadedClass owner, char[] name, char[] descriptor, int accessFlags, int extraFlags) {
        this.owner = owner;
        this.name = name;
        this.descriptor = descriptor;
        this.accessFlags = accessFlags;
        this.extraFlags = extraFlags;
    }

    public boolean isPrivate() { return (accessFlags & ClassReader.PRIVATE) != 0; }
    public boolean isProtected() { return (accessFlags & ClassReader.PROTECTED) != 0; }
    public boolean isPublic() { return (accessFlags & ClassReader.PUBLIC) != 0; }
    public boolean isMandated() { return (accessFlags & ClassReader.MANDATED) != 0; }
    public boolean isAnnotation() { return (accessFlags & ClassReader.ANNOTATION) != 0; }
    /**
     * True only when none of public, private and protected is set.
     */
    public boolean isPackagePrivate() {
        if (isPublic()) return false;
        if (isPrivate()) return false;
        if (isProtected()) return false;
        return true;
    }
    public boolean isStatic() { return (accessFlags & ClassReader.STATIC) != 0; }
    public boolean isFinal() { return (accessFlags & ClassReader.FINAL) != 0; }
    public void makeFinal() { accessFlags |= ClassReader.FINAL; }

    /**
     * Checks in order: public, then same owner, then private denies. Protected passes if the owner
     * appears in from's superclass chain. Every other case falls back to comparing package names.
     */
    public boolean isAccessibleFrom(LoadedClass from) {
        if (isPublic()) return true;
        if (owner == from) return true;
        if (isPrivate()) return false;
        if (isProtected()) {
            ClassType current = from.superclass;
            while (current != null) {
                if (current == owner) return true;
                current = current.superclass;
            }
        }
        // package names are interned, so identity is enough
        return owner.getPackageName() == from.getPackageName();
    }

    @Override
    public String toString() {
        return describe();
    }

    public String describe() {
        return new StringBuffer(owner.toString()).append(".").append(name).append(descriptor).toString();
    }

    public String getKey() {
        // Built on first use and cached, so later changes to name or descriptor do not change the
        // key.
        if (key == null) {
            buildKey();
        }
        return key;
    }

    public abstract String getKindName();

    private void buildKey() {
        StringBuffer sb = new StringBuffer();
        sb.append(owner.getMangledName());
        sb.append(getKindName());
        LoadedClass.appendMangled(sb, name, 0, name.length);
        appendDescriptor(sb);
        key = sb.toString();
    }

    // Appends each type of the descriptor as a '_'-prefixed token; array levels become 'A'.
    protected void appendDescriptor(StringBuffer sb) {
        char[] d = descriptor;
        // A method descriptor starts scanning at 0, so the first increment skips '('; a field
        // descriptor starts at index 0.
        int skip = d[0] == '(' ? 0 : -1;
        int len = d.length;
        while (++skip < len) {
            char ch = d[skip];
            if (ch == ')') continue;
            sb.append('_');
            switch (ch) {
                case 'Z':
                case 'C':
                case 'F':
                case 'D':
                case 'B':
                case 'S':
                case 'I':
                case 'J':
                case 'V':
                    sb.append(ch);
                    break;
                case '[':
                    sb.append('A');
                    char next;
                    while ((next = d[++skip]) == '[') {
                        sb.append('A');
                    }
                    // Reference elements are mangled from their 'L' up to, but not including, ';'.
                    // For "(I[Ljava/lang/String;)V" the output is "_I_A", then the mangled
                    // "Ljava/lang/String", then "_V".
                    if (next == 'L') {
                        int start = skip;
                        while (d[++skip] != ';') ;
                        LoadedClass.appendMangled(sb, d, start, skip);
                    } else {
                        sb.append(next);
                    }
                    break;
                default:
                    int s = skip;
                    while (d[++skip] != ';') ;
                    LoadedClass.appendMangled(sb, d, s, skip);
            }
        }
    }
}
