package com.fenreren.soar.walk.source;

import com.fenreren.source.SourceFile;

/**
 * Source file backed by a character array.
 */
public class FileSource implements SourceFile {

    /**
     * The file contents.
     */
    public char[] chars;

    /**
     * Is the file read-only ?
     */
    public boolean readOnly;

	/** The file size. */
	public int size;
	

    /**
     * Constructor.
     */
    public FileSource(char[] chars, boolean readOnly, int size) {
        this.chars = chars;
        this.readOnly = readOnly;
        // size is stored independently of chars.length; nothing here checks that they agree.
        this.size = size;
    }

    /**
     * Returns the file contents.
     */
    @Override
    public char[] getContents() {
        return this.chars;
    }

    /**
     * Always 0.
     */
    @Override
    public long getLastModified() {
        // A constant timestamp of 0 makes every instance look equally old to timestamp
        // comparisons.
        return 0L;
    }


    /**
     * Returns whether the file is read-only.
     */
    @Override
    public boolean isReadOnly() {
        return this.readOnly;
    }

    /**
     * Always <code>false</code>.
     */
    @Override
    public boolean isBinary() {
        return false;
    }

    /**
     * Always 0.
     */
    @Override
    public int getOffset() {
        // Contents always start at offset 0 of the array.
        return 0;
    }

    /**
     * Returns the file size.
     */
    @Override
    public int getSize() {
        return this.size;
    }

	/**
	 * Always <code>false</code>.
	 */
	@Override
	public boolean isExternal() {
		return false;
	}

}
