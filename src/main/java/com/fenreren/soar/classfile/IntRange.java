/*
 * Holds a start and end pair, with a current position starting at -1 and an empty values array.
 */
package com.fenreren.soar.classfile;

public class IntRange {
    public int start;
    public int end;
    public int current;
    public int[] values;

    public IntRange(int start, int end) {
        this.start = start;
        this.end = end;
        current = -1;
        values = new int[0];
    }

}
