/*
 * Represents an address as an offset into a shared char array. Two slices are equal only when they
 * point at the same array object at the same offset.
 */
package com.fenreren.soar.classfile;

import com.fenreren.soar.memory.Address;

public class ByteSlice extends Address {
    private char[] chars;

    public ByteSlice(char[] data, int pos) {
        super(pos);
        this.chars = data;
    }

    @Override
    public Address plus(int d) {
        // Returns a new slice over the same array, moved by d; this slice is left unchanged.
        return new ByteSlice(chars, offset + d);
    }

    @Override
    public boolean sameAs(Address ptr) {
        try {
            // Any Address that is not a ByteSlice fails the cast and compares unequal.
            ByteSlice bp = (ByteSlice) ptr;
            return chars == bp.chars && offset == bp.offset;
        } catch (ClassCastException e) {
            return false;
        }
    }

    @Override
    public int hash() {
        // Adds the array's identity hash to the offset, so equal slices hash the same.
        int h = offset;
        if (chars != null) {
            h += chars.hashCode();
        }
        return h;
    }

    @Override
    public String toString() {
        return chars != null ? (new String(chars) + " " + offset) : Integer.toString(offset);
    }
}
