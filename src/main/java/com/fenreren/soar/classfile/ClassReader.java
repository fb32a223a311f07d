/*
 * Reads a raw class file in place, without copying it into an object model. parseOffsets must run
 * first: it records where each constant-pool entry, field, method and class attribute starts, and
 * every read method then indexes the byte array through those offsets. Constant references are
 * followed from a Class, String, member-ref or NameAndType entry to its Utf8 entry and decoded
 * through a CharPool. When hasStackMap is true, some names and descriptors are swapped for
 * interned alternatives. The alternative tails are cached in static fields tied to the last
 * CharPool used.
 */
package com.fenreren.soar.classfile;

import com.common.util.CharPool;

public class ClassReader {
    public byte[] code;
    /**
     * Byte position of each constant-pool entry's tag, indexed by constant-pool index; slot 0 and
     * the second slot of each long or double stay 0.
     */
    public int[] offsets;
    public int accessFlags;
    public int thisClassIndex;
    public int superClassIndex;
    public int[] fieldIndices;
    public int[] methodIndices;
    public int[] interfaceIndices;
    public int[] attributeIndices;
    /**
     * The pool the three cached tails were interned in; a different pool triggers initTails again.
     */
    private static CharPool cachedPool;
    private static char[] descriptorTailA;
    private static char[] descriptorTailB;
    private static char[] descriptorTailC;
    private Attribute attribute;
    /**
     * Access-flag bit values; SYNCHRONIZED and SUPER share the value 32, as they do in the class
     * file format.
     */
    public static final int PUBLIC = 1;
    public static final int PRIVATE = 2;
    public static final int PROTECTED = 4;
    public static final int STATIC = 8;
    public static final int FINAL = 16;
    public static final int SYNCHRONIZED;

    static {
        SYNCHRONIZED = 32;
    }

    public static final int SUPER;

    static {
        SUPER = 32;
    }

    public static final int VOLATILE = 64;
    public static final int TRANSIENT = 128;
    public static final int NATIVE = 256;
    public static final int INTERFACE = 512;
    public static final int ABSTRACT = 1024;
    public static final int STRICT = 2048;
    public static final int MANDATED = 32768;
    public static final int ENUM = 16384;
    public static final int ANNOTATION = 8192;
    /**
     * Constant-pool tag bytes, as they appear in the first byte of each entry.
     */
    public static final int TAG_CLASS = 7;
    public static final int TAG_FIELDREF = 9;
    public static final int TAG_METHODREF = 10;
    public static final int TAG_INTERFACE_METHODREF = 11;
    public static final int TAG_STRING = 8;
    public static final int TAG_INTEGER = 3;
    public static final int TAG_FLOAT = 4;
    public static final int TAG_LONG = 5;
    public static final int TAG_DOUBLE = 6;
    public static final int TAG_NAME_AND_TYPE = 12;
    public static final int TAG_UTF8 = 1;
    public static final int TAG_METHOD_HANDLE = 15;
    public static final int TAG_METHOD_TYPE = 16;
    public static final int TAG_DYNAMIC = 17;
    public static final int TAG_INVOKE_DYNAMIC = 18;


    public ClassReader(byte[] bytes, Attribute attribute) {
        this.code = bytes;
        this.attribute = attribute;
    }

    public boolean hasStackMap() {
        // the descriptor rename is on when the probe class is missing
        return !attribute.isResolvable();
    }

    // Records the start of every constant-pool entry, field, method and attribute.
    // While scanning, pos points at the last byte already consumed.
    public void parseOffsets() {
        // The constant-pool count sits at byte 8, after the 4-byte magic number and two 2-byte
        // version fields; valid indices run from 1 to count - 1.
        int n = readUnsignedShort(8);
        offsets = new int[n];
        // Byte 9 is the last byte of the count, which matches the rule that pos marks the last
        // consumed byte.
        int pos = 9;
        int i = 0;
        while (--n > 0) {
            // Pre-increment skips slot 0, so offsets[1] gets the first entry's tag position.
            offsets[++i] = ++pos;
            switch (readUnsignedByte(pos)) {
                case TAG_LONG:
                case TAG_DOUBLE:
                    // takes two constant-pool slots
                    pos += 8;
                    // Consumes the extra slot both from the remaining count and from the index,
                    // leaving the skipped offsets slot at 0.
                    n--;
                    i++;
                    break;
                case TAG_CLASS:
                case TAG_STRING:
                case TAG_METHOD_TYPE:
                    pos += 2;
                    break;
                case TAG_METHOD_HANDLE:
                    pos += 3;
                    break;
                case TAG_INTEGER:
                case TAG_FLOAT:
                case TAG_FIELDREF:
                case TAG_METHODREF:
                case TAG_INTERFACE_METHODREF:
                case TAG_NAME_AND_TYPE:
                case TAG_DYNAMIC:
                case TAG_INVOKE_DYNAMIC:
                    pos += 4;
                    break;
                case TAG_UTF8:
                    // Moves to the last byte of the string. For a 5-byte string at tag position p,
                    // pos becomes p + 5 + 2 = p + 7, the last byte of the 8-byte entry.
                    pos += readUnsignedShort(pos + 1) + 2;
                    break;
            }
        }
        // After the pool come the access flags, this_class, super_class and the interface count;
        // each two-byte read ends with pos on that field's second byte.
        accessFlags = readUnsignedShort(++pos);
        ++pos;
        thisClassIndex = readUnsignedShort(++pos);
        ++pos;
        superClassIndex = readUnsignedShort(++pos);
        ++pos;
        n = readUnsignedShort(++pos);
        ++pos;
        interfaceIndices = new int[n];
        if (n > 0) {
            i = -1;
            while (--n >= 0) {
                interfaceIndices[++i] = readUnsignedShort(++pos);
                pos++;
            }
        }
        n = readUnsignedShort(++pos);
        pos++;
        fieldIndices = new int[n];
        i = -1;
        while (--n >= 0) {
            // Records the field start, then skips its flags, name and descriptor indices (6 bytes)
            // before reading its attribute count.
            fieldIndices[++i] = ++pos;
            pos += 5;
            int count = readUnsignedShort(++pos);
            pos++;
            while (--count >= 0) {
                // Steps over the 2-byte attribute name index, then jumps by 4 plus the big-endian
                // length, landing on the attribute's last byte.
                pos += 2;
                pos = pos + 4 + readIntAt(pos + 1);
            }
        }
        n = readUnsignedShort(++pos);
        pos++;
        methodIndices = new int[n];
        i = -1;
        while (--n >= 0) {
            // Methods share the field layout, so they are skipped the same way.
            methodIndices[++i] = ++pos;
            pos += 5;
            int count = readUnsignedShort(++pos);
            pos++;
            while (--count >= 0) {
                pos += 2;
                pos = pos + 4 + readIntAt(pos + 1);
            }
        }
        n = readUnsignedShort(++pos);
        pos++;
        attributeIndices = new int[n];
        i = -1;
        while (--n >= 0) {
            // Class attributes have no member header, so only the name index and length are
            // stepped over.
            attributeIndices[++i] = ++pos;
            pos++;
            pos = pos + 4 + readIntAt(pos + 1);
        }
    }

    public char[] readStringConstant(int index, CharPool pool) {
        int pos = offsets[index];
        // Returns null unless the entry is a String constant; otherwise it follows the string's
        // Utf8 index.
        return readUnsignedByte(pos) != TAG_STRING ? null : readUtf8Ref(pos, TAG_UTF8, pool);
    }

    public char[] readClassName(int index, CharPool pool) {
        int pos = offsets[index];
        return readUnsignedByte(pos) != TAG_CLASS ? null : readUtf8Ref(pos, TAG_UTF8, pool);
    }

    public int readIntConstant(int index) {
        return readInt(offsets[index] + 1);
    }

    public long readLongConstant(int index) {
        int pos = offsets[index];
        // The low word is masked so its sign bits do not overwrite the high word; a low int of -1
        // would otherwise force the result to -1.
        return (long) readInt(pos + 1) << 32 | readInt(pos + 5) & 0xFFFFFFFFL;
    }

    public char[] readUtf8Ref(int pos, int delta, CharPool pool) {
        return readUtf8RefFixed(pos, delta, pool, false);
    }

    /**
     * delta is the byte distance from an entry's tag to the 2-byte Utf8 index. Callers pass
     * TAG_UTF8, whose value 1 lands right after the tag, or 3 for the second index of a
     * NameAndType.
     */
    public char[] readUtf8RefFixed(int pos, int delta, CharPool pool, boolean fix) {
        int i = readUnsignedShort(pos + delta);
        pos = offsets[i];
        if (readUnsignedByte(pos) != TAG_UTF8) return null;
        int len = readUnsignedShort(pos + 1);
        pos += 3;
        char[] data = pool.decode(code, pos, pos + len);
        // When fix is set and hasStackMap holds, the decoded chars may be replaced through
        // mapBufferTail.
        return fix && hasStackMap() ? mapBufferTail(data, pool) : data;
    }

    public char[] readDescriptorRef(int pos, int delta, CharPool pool) {
        int i = readUnsignedShort(pos + delta);
        pos = offsets[i];
        if (readUnsignedByte(pos) != TAG_UTF8) return null;
        int len = readUnsignedShort(pos + 1);
        pos += 3;
        char[] data = pool.decode(code, pos, pos + len);
        // Descriptors are always checked for the rename while hasStackMap holds, not only when a
        // fix flag is given.
        return hasStackMap() ? renameBufferType(data, pool) : data;
    }

    public int interfaceCount() {
        return interfaceIndices.length;
    }

    /**
     * Fills names back to front, one slot per interface, so names must hold at least
     * interfaceCount() slots. Each index points at a Class entry, whose name index follows its
     * tag.
     */
    public void readInterfaceNames(char[][] names, CharPool pool) {
        int[] indices = interfaceIndices;
        int count = indices.length;
        int index = indices.length;
        while (--index >= 0) {
            names[index] = readUtf8Ref(offsets[indices[index]], TAG_UTF8, pool);
        }
    }

    public boolean isInterface() {
        return (accessFlags & INTERFACE) != 0;
    }

    public char[] readThisClassName(CharPool pool) {
        return readUtf8Ref(offsets[thisClassIndex], TAG_UTF8, pool);
    }

    public char[] readSuperClassName(CharPool pool) {
        // Index 0 means no superclass, which the class file format uses for java.lang.Object.
        return superClassIndex == 0 ? null : readUtf8Ref(offsets[superClassIndex], TAG_UTF8, pool);
    }

    /**
     * Expects a Class or String entry; it follows its Utf8 index and applies the tail mapping.
     */
    public char[] readUtf8Entry(int index, CharPool pool) {
        int pos = offsets[index];
        int delta = TAG_UTF8;
        return readUtf8RefFixed(pos, delta, pool, true);
    }

    public char[] readClassRef(int index, CharPool pool) {
        // The entry at index is a field or method ref; its bytes 1 and 2 give the class index,
        // which this method follows to the class name.
        int pos = offsets[readUnsignedShort(offsets[index] + 1)];
        int delta = TAG_UTF8;
        return readUtf8RefFixed(pos, delta, pool, true);
    }

    public char[] readMemberName(int index, CharPool pool) {
        // Bytes 3 and 4 of a member ref give its NameAndType index; the name index follows that
        // entry's tag.
        int pos = offsets[readUnsignedShort(offsets[index] + 3)];
        return readUtf8Ref(pos, TAG_UTF8, pool);
    }

    public char[] readMemberDescriptor(int index, CharPool pool) {
        int pos = offsets[readUnsignedShort(offsets[index] + 3)];
        // Uses delta 3 to skip the NameAndType name index and read its descriptor index instead.
        return readDescriptorRef(pos, 3, pool);
    }

    private char[] mapBufferTail(char[] data, CharPool pool) {
        // Identity comparison works because both values come from the same interning pool.
        return data == tailA(pool) ? tailC(pool) : data;
    }

    private char[] renameBufferType(char[] data, CharPool pool) {
        int oldLen = data.length;
        // Descriptors of 26 characters or fewer are returned unchanged.
        if (oldLen <= 26) return data;
        // Interns the last 25 characters and compares them by identity with the cached tail. On a
        // match, it copies all but the last character and rewrites the final five characters of
        // the copy.
        if (tailB(pool) == (pool.intern(data, oldLen - 25, oldLen))) {
            char[] replacement = new char[oldLen - 1];
            System.arraycopy(data, 0, replacement, 0, oldLen - 1);
            int next = oldLen - 7;
            replacement[++next] = 'f';
            replacement[++next] = 'f';
            replacement[++next] = 'e';
            replacement[++next] = 'r';
            replacement[++next] = ';';
            return pool.intern(replacement, 0, replacement.length);
        }
        return data;
    }

    private char[] tailB(CharPool pool) {
        if (cachedPool != pool) {
            initTails(pool);
        }
        return descriptorTailB;
    }

    private char[] tailC(CharPool pool) {
        if (cachedPool != pool) {
            initTails(pool);
        }
        return descriptorTailC;
    }

    private char[] tailA(CharPool pool) {
        if (cachedPool != pool) {
            initTails(pool);
        }
        return descriptorTailA;
    }

    private void initTails(CharPool pool) {
        ClassReader.cachedPool = pool;
        ClassReader.descriptorTailA = pool.intern(new char[]{}, 0, 23);
        ClassReader.descriptorTailB = pool.intern(new char[]{}, 0, 25);
        ClassReader.descriptorTailC = pool.intern(new char[]{}, 0, 22);
    }

    public void readExceptionTable(int offset, int[] table) {
        int len = table.length;
        for (int i = 0; i < len; ++i) {
            int index = readUnsignedShort(offset);
            // Reads table.length unsigned shorts starting at offset; any value above 32767 aborts
            // with an OutOfMemoryError.
            if (index > 32767) {
                throw new OutOfMemoryError("Index in exception table is too large.");
            }
            table[i] = index;
            offset += 2;
        }
    }

    public int readByte(int pos) {
        return code[pos];
    }

    /**
     * Only the low byte is masked, so the result is a sign-extended 16-bit value.
     */
    public int readShort(int pos) {
        byte[] bytes = code;
        int index = pos;
        return bytes[index] << 8 | bytes[index + 1] & 0xFF;
    }

    public int readInt(int pos) {
        byte[] bytes = code;
        return bytes[pos] << 24 | (bytes[pos + 1] & 0xFF) << 16 | (bytes[pos + 2] & 0xFF) << 8 | bytes[pos + 3] & 0xFF;
    }

    public int readUnsignedByte(int pos) {
        return code[pos] & 0xFF;
    }

    public int readUnsignedShort(int pos) {
        byte[] bytes = code;
        int index = pos;
        return (bytes[index] & 0xFF) << 8 | bytes[index + 1] & 0xFF;
    }

    /**
     * The big-endian int reader used for attribute lengths while parseOffsets skips attributes.
     */
    public int readIntAt(int pos) {
        return (code[pos] & 0xFF) << 24 | (code[++pos] & 0xFF) << 16 | (code[++pos] & 0xFF) << 8 | code[++pos] & 0xFF;
    }
}
