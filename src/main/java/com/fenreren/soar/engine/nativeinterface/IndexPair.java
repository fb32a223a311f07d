package com.fenreren.soar.engine.nativeinterface;

/**
 * This structure is just used to put a linker type and the index of its
 * instruction into the symbol table associated with a methodInfo.
 */
public class IndexPair
{
    /**
     * The linker type.
     */
    public int linkType;

    /**
     * The index of the instruction within the method byte code.
     */
    public int instructionIndex;

    /**
     * The default and only constructor of the class IndexPair. build two
     * integer representing respectively the linker type and the instruction
     * index.
     * @param a
     *            value of the pair.
     * @param b
     *            value of the pair.
     */
    public IndexPair(
        int a,
        int b)
    {
        // Initialize the two values of the pair.
        linkType = a;
        // linkType holds the linker type and instructionIndex the instruction index, in the same
        // order as addMethodLink passes them.
        instructionIndex = b;
    }
}
