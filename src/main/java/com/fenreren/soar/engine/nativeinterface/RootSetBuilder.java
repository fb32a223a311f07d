package com.fenreren.soar.engine.nativeinterface;

import com.base.util.ObjectVector;
import com.fenreren.soar.analysis.AnalysisContext;
import com.fenreren.soar.classfile.Attribute;
import com.fenreren.soar.classfile.LoadedClass;
import com.fenreren.soar.classfile.MethodInfo;
import com.fenreren.soar.output.HeaderWriter;

import java.io.IOException;

/**
 * The root set of the application is the set of methods considered as entry
 * points. This class collects them from the loaded classes, with the native
 * methods, whose stubs it writes to the header file sni_intern.h.
 */
public class RootSetBuilder
{
    /**
     * The running context of this tool.
     */
    public AnalysisContext context;

    /**
     * The classes
     */
    public Attribute[] classes;

    /**
     * The root set collected by this class.
     */
    public ObjectVector rootSet;

    /**
     * The native methods of the classes, without platform errors.
     */
    public ObjectVector natives;

    /**
     * The default constructor.
     * @param anAnalysisContext
     *            The context containing the parameters of the tool. 
     */
    public RootSetBuilder(AnalysisContext anAnalysisContext)
    {
        // get the context
        context = anAnalysisContext;
        // Create the RootSet.
        rootSet = new ObjectVector();
        natives = new ObjectVector();
    }

    /**
     * Collect all method considered as roots.
     * @param aClasses
     *            The set of classes to analyze for collecting roots.
     */
    public void collectRoots(Attribute[] aClasses)
    {
        // Set the classes
        classes = aClasses;
        
        // Goes through every method of every class in each attribute; the order of traversal has
        // no effect because the result is a set.
        for (int i = aClasses.length; --i >= 0;)
        {
            // get all classes
            Object[] loadedClass = aClasses[i].getCachedTypes();
            for (int j = loadedClass.length; --j >= 0;)
            {
                // collect and add all root methods (arrays and unlinked classes have none)
                MethodInfo[] cache = ((LoadedClass)loadedClass[j]).methods;
                for (int k = cache == null ? 0 : cache.length; --k >= 0;)
                {
                    // a class a parent loader also caches is seen once
                    if (isRoot(cache[k]) && !rootSet.contains(cache[k]))
                    {
                        rootSet.add(cache[k]);
                    }
                    if (isNative(cache[k]) && !natives.contains(cache[k]))
                    {
                        natives.add(cache[k]);
                    }
                }
            }
        }
    }

    /**
     * Write the stubs of the native methods to the header file.
     * @param aDirectory
     *            The directory of the header file, sni_intern.h, to create
     *            (created with its parents when missing).
     * @throws IOException
     *             if we cannot write the header file.
     */
    public void writeToFile(String aDirectory)
        throws IOException
    {
        new java.io.File(aDirectory).mkdirs();
        HeaderWriter headerWriter = new HeaderWriter(aDirectory);

        // copy the natives into an array, ordered by stub name so that the header does not
        // depend on the loaders' cache order (the writer writes them last to first)
        MethodInfo[] headerDefinitions = new MethodInfo[natives.size()];
        natives.copyInto(headerDefinitions);
        java.util.Arrays.sort(headerDefinitions,
                (a, b) -> b.getJniStubName().compareTo(a.getJniStubName()));

        // write the header
        headerWriter.writeDefinitions(headerDefinitions);
    }

    /**
     * Check if the method is a native one whose stub goes to the header.
     * @param aMethodInfo
     *            The MethodInfo to check.
     * @return true if the method is native and has no platform errors.
     */
    public boolean isNative(MethodInfo aMethodInfo)
    {
        ObjectVector found = context.platform.errorsOf(aMethodInfo);
        return aMethodInfo.isNative() && (found == null || found.isEmpty());
    }

    /**
     * Check if the method could be considered as a root.
     * @param aMethodInfo
     *            The MethodInfo to check.
     * @return trues if the method is a root, false otherwise.
     */
    public boolean isRoot(MethodInfo aMethodInfo)
    {

        // Methods with recorded platform errors are left out of the root set.
        ObjectVector found = context.platform.errorsOf(aMethodInfo);
        if ((found != null) && !found.isEmpty())
        {
            return false;
        }
        // reachable methods are not roots
        if (aMethodInfo.isReachable())
        {
            // A root here is a method that is neither reachable nor native.
            return false;
        }
        // native methods are not roots
        if (aMethodInfo.isNative())
        {
            return false;
        }
        return true;
    }
}
