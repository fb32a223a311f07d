/*
 * Abstract source of class-path entries under an absolute root, which subclasses read, list and
 * map to a display path.
 */
package com.fenreren.soar.classfile;

import java.io.File;

public abstract class ClassPath {
    protected File root;

    public ClassPath(File root) {
        // The root is made absolute once here, so getRoot and toString do not depend on the
        // working directory later.
        this.root = root.getAbsoluteFile();
    }

    public File getRoot() {
        return root;
    }

    public abstract byte[] readBytes(String entryName);

    public abstract String[] listEntries(NameFilter filter);

    public abstract String resolvePath(String entryName);

    @Override
    public String toString() {
        return root.getAbsolutePath();
    }
}
