/*
 * Serves class-path entries from a directory on disk: names resolve and read relative to the root
 * directory held by the superclass, and listing returns entry names that pass a NameFilter.
 */
package com.fenreren.soar.classfile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DirectoryClassPath extends ClassPath
{
    public DirectoryClassPath(File root)
    {
    	super(root);
    }

    @Override
    public String resolvePath(String name)
    {
        return root.getAbsolutePath()+'/'+name;
	}

	@Override
	public byte[] readBytes(String pathname)
	{
		return com.base.util.FileUtil.readFile(new File(root, pathname).getAbsolutePath());
	}

    @Override
    public String[] listEntries(NameFilter filter)
    {
        List<String> names = new ArrayList<String>();
        for (File file : root.listFiles()) {
            // Only the root's direct children are listed; each name is the path after the root and
            // its separator, with the platform separator turned into '/'.
            String name = file.getAbsolutePath().substring(root.getAbsolutePath().length()+1).replace(File.separatorChar, '/');
            if (filter.accept(name)) {
                names.add(name);
            }
        }
        return names.toArray(new String[names.size()]);
    }
}
