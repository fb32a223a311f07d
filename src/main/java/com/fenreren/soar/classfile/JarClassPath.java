/*
 * Serves class-path entries from a jar file. Each call opens the jar, scans its entries in order
 * and closes it again.
 */
package com.fenreren.soar.classfile;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class JarClassPath extends ClassPath {

    public JarClassPath(File root) {
        super(root);
    }

    @Override
    public String resolvePath(String name) {
        // Formats the location as the jar's absolute path followed by the entry name in square
        // brackets.
        return root.getAbsolutePath() + '[' + name + ']';
    }

    @Override
    public byte[] readBytes(String name) {
        JarFile jf = null;
        try {
            jf = new JarFile(root, false);
            Enumeration e = jf.entries();
            while (e.hasMoreElements()) {
                JarEntry entry = (JarEntry) e.nextElement();
                if (entry.isDirectory() || !entry.getName().equals(name)) continue;
                long size = entry.getSize();
                DataInputStream dis = new DataInputStream(jf.getInputStream(entry));
                byte[] bytes = new byte[(int) size];
                dis.readFully(bytes);
                return bytes;
            }
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                // A failed close, including the case where the jar never opened and jf is still
                // null, is swallowed by the catch.
                jf.close();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public String[] listEntries(NameFilter accept) {
        ArrayList<String> names = new ArrayList<String>();
        JarFile jf = null;
        try {
            String name;
            JarEntry entry;
            jf = new JarFile(root, false);
            Enumeration e = jf.entries();
            while (e.hasMoreElements()) {
                entry = (JarEntry) e.nextElement();
                if (entry.isDirectory()) continue;
                name = entry.getName();
                if (!accept.accept(name)) continue;
                names.add(name);
            }
        } catch (Exception e) {
        } finally {
            try {
                if (jf != null) jf.close();
            } catch (IOException ignored) {}
        }
        return names.toArray(new String[names.size()]);
    }
}
