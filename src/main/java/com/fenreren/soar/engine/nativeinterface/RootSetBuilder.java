package com.fenreren.soar.engine.nativeinterface;

import com.fenreren.soar.classfile.Attribute;
import com.fenreren.soar.classfile.LoadedClass;
import com.fenreren.soar.classfile.MethodInfo;
import com.fenreren.soar.context.AnalysisContext;
import com.fenreren.soar.error.ClassFormatErrors;
import com.fenreren.soar.output.HeaderWriter;
import com.tools.collections.ObjectSet;

import java.io.IOException;

/**
 * The root set of the application is the set of methods considered as entry
 * points. This class collects them from the loaded classes and writes them to
 * a header file.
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
    public ObjectSet rootSet;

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
        rootSet = new ObjectSet();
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
            Object[] loadedClass = aClasses[i].getClasses();
            for (int j = loadedClass.length; --j >= 0;)
            {
                // collect and add all root methods
                MethodInfo[] cache = ((LoadedClass)loadedClass[j]).methods;
                for (int k = cache.length; --k >= 0;)
                {
                    if (isRoot(cache[k]))
                    {
                        rootSet.add(cache[k]);
                    }
                }
            }
        }
    }

    /**
     * Write the root set to the header file.
     * @param aName
     *            The name of the root file to create.
     * @throws IOException
     *             if we cannot write the root file.
     */
    public void writeToFile(String aName)
        throws IOException
    {
        HeaderWriter headerWriter = new HeaderWriter(aName);

        // copy root set into an array
        MethodInfo[] headerDefinitions = new MethodInfo[rootSet.size()];
        // The order of the array follows the set's iteration order, not the order of collection.
        rootSet.copyInto(headerDefinitions);

        // write the header
        headerWriter.writeDefinitions(headerDefinitions);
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
        ClassFormatErrors found = context.linker.engine.project.platform.errorsOf(aMethodInfo);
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
