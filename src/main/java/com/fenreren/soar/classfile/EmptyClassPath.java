/*
 * A class path entry with nothing behind it: lookups and listings return null, and the path
 * getters return empty arrays. A loader backed by it gets null from readClassFile, so any class it
 * must load itself fails with notFound.
 */
package com.fenreren.soar.classfile;

/**
 * Empty class path entry.  All operations return null or empty results.
 */
public class EmptyClassPath implements ClassPathEntry {
    @Override
    public byte[] readClassBytes(char[] name) {
        return null;
    }

    @Override
    public char[][] listClassNamesInJar(String packageName, int mode) {
        return null;
    }

    @Override
    public String[] listResources(String packageName, int mode, boolean includeDirectories, boolean addSlash) {
        return null;
    }

    @Override
    public String findClassPathContaining(String name) {
        return null;
    }

    @Override
    public byte[] readClassBytesByName(char[] name) {
        return null;
    }

    /**
     * The given paths are discarded, so getClassPaths stays empty afterwards.
     */
    @Override
    public void setClassPaths(String[] paths) {
    }

    @Override
    public String[] getClassPaths() {
        // An empty array rather than null, unlike the lookup methods above.
        return new String[0];
    }

    @Override
    public ClassPath[] getClassPathEntries() {
        return new ClassPath[0];
    }
}
