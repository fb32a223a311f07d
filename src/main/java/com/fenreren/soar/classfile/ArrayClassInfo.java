/*
 * Models a JVM array class whose element is either a reference type, named by its descriptor, or a
 * primitive type, named through the loader. Its superclass is always Attribute.objectClass.
 * Element lookup goes through the loader, and that lookup drives getArrayDepth and
 * getComponentType. Name helpers strip leading '[' characters and a trailing ';' and intern the
 * results in the loader's symbol table. The load and resolve hooks install empty field and method
 * arrays or do nothing, because an array type has no members of its own.
 */
package com.fenreren.soar.classfile;

import com.jvm.api.model.types.ArrayType;
import com.jvm.api.model.types.TypeElement;

public class ArrayClassInfo extends LoadedClass implements ArrayType {
    public char[] elementName;
    /** Type code of the elements: 3 for references, 4 to 11 for primitives. */
    public int elementTypeCode;

    /**
     * Builds a reference-element array: elementName is the element's own name, and the type code
     * is fixed at 3.
     */
    public ArrayClassInfo(char[] name, char[] elementName, Attribute loader) {
        super(null, name, Attribute.objectClass, loader);
        this.elementName = elementName;
        this.elementTypeCode = 3;
    }

    /**
     * Builds a primitive-element array: the loader supplies the element name for the given code,
     * and flagsExtra is set to 1 only on this path.
     */
    public ArrayClassInfo(char[] arrayName, int elementTypeCode, Attribute loader) {
        super(null, arrayName, Attribute.objectClass, loader);
        this.elementName = loader.getPrimitiveName(elementTypeCode);
        this.elementTypeCode = elementTypeCode;
        this.flagsExtra = 1;
    }

    @Override
    public boolean isArray() {
        return true;
    }

    @Override
    public boolean isAbstract() {
        return false;
    }

    public boolean hasReferenceElements() {
        return elementTypeCode == 3;
    }

    /**
     * Resolves the element class by name through the loader; primitive elements give null, which
     * is what stops getArrayDepth.
     */
    public LoadedClass getElementType() {
        if (elementTypeCode == 3) {
            return loader.findType(elementName);
        }
        return null;
    }

    /**
     * Counts one level for this array, then one more for each element that is itself an array. For
     * example, with element name "[I": the element is an array, so depth becomes 2, and its int
     * element resolves to null, which ends the loop.
     */
    @Override
    public int getArrayDepth() {
        byte depth = 1;
        LoadedClass el = getElementType();
        while (el != null) {
            if (el.isArray()) {
                depth++;
                el = ((ArrayClassInfo) el).getElementType();
                continue;
            }
            el = null;
        }
        return depth;
    }

    @Override
    public void loadFields() {
        FieldInfo[] none = new FieldInfo[0];
        objectFields = none;
        longFields = none;
        intFields = none;
        charFields = none;
        byteFields = none;
        fields = none;
    }

    @Override
    public void loadMethods() {
        methods = new MethodInfo[0];
    }

    @Override
    public void loadAttributes() {
    }

    @Override
    public void resolveConstantPool() {
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visitArrayClass(this);
    }

    @Override
    protected void computeSimpleName() {
        // Scans back from the end to the last '[' found after index 0, then interns the prefix up
        // to and including it. For "[[Ljava/lang/String;" this gives "[[".
        char[] chars = name;
        int i = chars.length;
        while (--i > 0 && chars[i] != '[') ;
        simpleName = loader.names.symbolTable.intern(chars, 0, i + 1);
    }

    @Override
    public char getDescriptorPrefix() {
        return 'A';
    }

    @Override
    protected String computeMangledName() {
        // Emits "_java_" and one 'A' per leading '[', then mangles the rest without its trailing
        // ';'. For example, "[[I" gives "_java_AA" followed by the mangled "I".
        StringBuffer sb = new StringBuffer();
        sb.append("_java_");
        char suffix = getDescriptorPrefix();
        int start = -1;
        while (name[++start] == '[') sb.append(suffix);
        int end = name.length;
        if (name[end - 1] == ';') --end;
        appendMangled(sb, name, start, end);
        return sb.toString();
    }

    @Override
    public char[] getTypeDescriptor() {
        return name;
    }

    @Override
    public char[] getBasePackageName() {
        // Drops one leading character per array level, plus one more for the 'L' of a reference
        // element. For "[[Lp/C;" that is 2 + 1 = 3 characters.
        char[] base = super.getPackageName();
        int offset = getArrayDepth();
        if (elementTypeCode == 3) {
            ++offset;
        }
        return loader.names.symbolTable.intern(base, offset, base.length);
    }

    @Override
    public char[] getBaseName() {
        // Takes the text after the last '/' or '[', excluding a trailing ';'.
        // "[Ljava/lang/String;" gives "String", and "[I" gives "I".
        char[] base = name;
        int end = base.length;
        if (base[end - 1] == ';') {
            --end;
        }
        int i = end;
        while (--i > 0 && base[i] != '/' && base[i] != '[') ;
        return loader.names.symbolTable.intern(base, i + 1, end);
    }

    @Override
    public TypeElement getComponentType() {
        return getElementType();
    }

    @Override
    public boolean isCompatibleWith(LoadedClass cls) {
        // Only the direct superclass, compared by identity, counts as compatible.
        return cls == superclass;
    }
}
