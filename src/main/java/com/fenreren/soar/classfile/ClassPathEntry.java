/*
 * Contract for looking up class bytes by class name, managing the configured class paths, and
 * listing class names or resources under a path.
 */
package com.fenreren.soar.classfile;

public interface ClassPathEntry {

	    byte[] readClassBytes(char[] className);

	    void setClassPaths(String[] paths);

	    String[] getClassPaths();

	    ClassPath[] getClassPathEntries();

	    byte[] readClassBytesByName(char[] className);

	    char[][] listClassNamesInJar(String path, int kind);

	    String[] listResources(String path, int kind, boolean recursive, boolean absolute);

	    String findClassPathContaining(String name);
	}
