package com.fenreren.soar.engine.nativeinterface;

import com.fenreren.soar.classfile.ArrayClassInfo;
import com.fenreren.soar.classfile.Attribute;
import com.fenreren.soar.classfile.ClassType;
import com.fenreren.soar.classfile.FieldInfo;
import com.fenreren.soar.classfile.LoadedClass;
import com.fenreren.soar.classfile.MethodInfo;
import com.fenreren.soar.classfile.SourceTypeDecl;
import com.base.util.ArraySorter;
import com.base.util.ObjectTable;
import com.common.util.CharPool;
import com.fenreren.soar.analysis.AnalysisContext;
import com.fenreren.soar.code.DescriptorSource;
import com.fenreren.soar.error.ClassFormatErrors;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * This loader is designed to load the FNI data file and prepare the following
 * arrays:
 * <ul>
 * <li>the interface array: the index of all the array descriptors read from a
 * FNI element.</li>
 * <li>the class array: the index of all the classes read from a FNI element.
 * </li>
 * <li>the method Infos array: the index of the methods on each calling
 * instructions read from a FNI element and the index of the calling
 * instructions.</li>
 * <li>the symbol table: the link data of the methods read from a FNI
 * element.</li>
 * <li>the field references: the index of field references read from a FNI
 * element.</li>
 * </ul>
 */
public class FniLoader
    implements DescriptorSource
{

    /**
     * The index of invokers read from a FNI data file.
     */
    public MethodInfo[] methods = new MethodInfo[INITIAL_CAPACITY];

    /**
     * It designs where the index of {@link #methods} array is. Starting from -1
     * for empty array.
     */
    private int methodCount = -1;

    /**
     * The index of the indexes of the instructions that the method is used onto
     * in the <code>method[]</code> array.
     */
    private int methodIndices[] = new int[INITIAL_CAPACITY];

    /**
     * The index designing what type of invocation instructions.
     */
    public int methodKinds[] = new int[INITIAL_CAPACITY];

    /**
     * The default basic capacity is a 5 elements-array.
     */
    public static final int INITIAL_CAPACITY = 5;

    /**
     * The index of the reference classes.
     */
    public LoadedClass classes[] = new LoadedClass[INITIAL_CAPACITY];

    /**
     * It designs where the index of {@link #classes} array is. Starting from -1
     * for empty array.
     */
    private int classCount = -1;

    /**
     * The index of the indexes of the instructions that the class is used onto
     * in the <code>classes[]</code> array.
     */
    private int classFlags[] = new int[INITIAL_CAPACITY];

    /**
     * The index of the reference interfaces. Arrays are treated like
     * interfaces.
     */
    public ArrayClassInfo interfaces[] = new ArrayClassInfo[INITIAL_CAPACITY];

    /**
     * It designs where the index of {@link #interfaces} array is. Starting from
     * -1 for empty array.
     */
    private int interfaceCount = -1;

    /**
     * The index of the indexes of the instructions that the interface is used
     * onto in the <code>interface[]</code> array.
     */
    private int interfaceFlags[] = new int[INITIAL_CAPACITY];

    /**
     * The field references read from a FNI data file.
     */
    public FieldInfo[] fields = new FieldInfo[INITIAL_CAPACITY];

    /**
     * It designs where the index of {@link #fields} array is.
     */
    private int fieldCount = -1;

    /**
     * The index of the indexes of the fields that the field is used onto in the
     * <code>fields[]</code> array.
     */
    private int fieldFlags[] = new int[INITIAL_CAPACITY];

    /**
     * The index that keep the references of the fields declared by a class
     * type.
     */
    public FieldInfo[] fieldRefs = new FieldInfo[INITIAL_CAPACITY];

    /**
     * It designs where the index of {@link #fieldRefs} array is.
     */
    private int fieldRefCount = -1;

    /**
     * The index of the indexes of the fields that the field is loaded onto in
     * the <code>fieldRefs[]</code> array.
     */
    public int fieldRefFlags[] = new int[INITIAL_CAPACITY];

    /**
     * A data structure mapping the methods to their link data.
     */
    public ObjectTable symbolTable = new ObjectTable();

    /**
     * The analysis context.
     */
    public AnalysisContext context;

    /**
     * The long constant values of a ldc of a long during the FNI parsing.
     */
    public Long[] longValues = new Long[INITIAL_CAPACITY >> 1];

    /**
     * The index where the long constants are stored.
     */
    public int longCount = -1;

    /**
     * The instruction positions of the long constants in the byte code.
     */
    private int[] longIndices = new int[INITIAL_CAPACITY >> 1];

    /**
     * The loading method. This methods open and parse the FNI file.
     * @param someString
     *            The path of the FNI file.
     * @param aContext
     *            A running context of the application.
     */
    public void load(
        String someString,
        AnalysisContext aContext)
    {

        // set running context
        context = aContext;

        // Every parse or configuration failure becomes a ClassFormatErrors, so callers see a
        // single exception type.
        try
        {
            // Try the FNI data parsing
            AnalysisContext.logger.log(8, "Try to parse FNI file: " + someString);

            // create SAX parser
            SAXParserFactory aSAXParserFactory = SAXParserFactory.newInstance();
            // do not resolve external entities
            aSAXParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            // External entities are switched off so the parser never fetches content named from
            // inside the FNI file.
            aSAXParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser aSAXParser =
                    aSAXParserFactory.newSAXParser();

            // start parsing the FNI file
            aSAXParser.parse(new File(someString), new FniHandler(this));

            // end parsing
            AnalysisContext.logger.log(8,
            "End parsing FNI file");

        }
        catch(SAXParseException e)
        {
            // A parse error keeps its line number so the report can point into the FNI file.
            throw new ClassFormatErrors().atLine(e.getLineNumber(), e.getMessage());
        }
        catch(SAXException e)
        {
            // Nested exception root cause is in the message
            throw new ClassFormatErrors().withMessage(e.toString());

        }
        catch(IOException ex)
        {
            // Nested exception root cause is in the message
            throw new ClassFormatErrors().withMessage(ex.toString());
        }
        catch(ParserConfigurationException ex)
        {
            // Nested exception root cause is in the message
            throw new ClassFormatErrors().withMessage(ex.toString());
        }
        catch (FactoryConfigurationError ex)
        {
            // Nested exception root cause is in the message
            throw new ClassFormatErrors().withMessage(ex.toString());
        }

        // Trimming happens only after a successful parse; on error the arrays keep their spare
        // capacity and are never sorted.
        trimArrays();
        // what the file linked
        context.trace("FNI file " + someString + ": " + methods.length + " invocations, "
                + symbolTable.size() + " method links, " + classes.length + " classes, "
                + interfaces.length + " arrays, " + fields.length + " static fields, "
                + (fieldRefCount + 1) + " instance fields, " + longValues.length + " long constants");
    }

    /**
     * Should be called when FNI loading has finished. Otherwise, the arrays
     * containing FNI defined classes will be too big (with null entries) for
     * the following algorithms.
     */
    public void trimArrays()
    {
        // Counts start at -1, so count + 1 is the number of entries; with none, every trimmed
        // array has length 0.
        int aLength = methodCount;
        MethodInfo[] newArray = new MethodInfo[++aLength];
        System.arraycopy(methods, 0, newArray, 0, aLength);
        methods = newArray;

        // indexes
        int[] newIntArray = new int[aLength];
        System.arraycopy(methodKinds, 0, newIntArray, 0, aLength);
        methodKinds = newIntArray;

        // indices: index of the methodInfo attributes
        newIntArray = new int[aLength];
        System.arraycopy(methodIndices, 0, newIntArray, 0, aLength);
        methodIndices = newIntArray;

        // sort methods and their indexes according to the indices array
        newIntArray = new int[aLength];
        // A copy of the instruction indices is taken before the first sort reorders methodIndices,
        // so methodKinds can be sorted by the same keys and stay aligned with methods.
        System.arraycopy(methodIndices, 0, newIntArray, 0, aLength);
        ArraySorter.sort(methodIndices, methods);
        ArraySorter.sortInts(newIntArray, methodKinds);

        // Remove all null objects in the classes indexes
        aLength = classCount;
        // Drops the unused tail left by doubling, so later code can rely on there being no null
        // entries.
        LoadedClass[] newClassArray = new LoadedClass[++aLength];
        System.arraycopy(classes, 0, newClassArray, 0, aLength);
        classes = newClassArray;

        newIntArray = new int[aLength];
        System.arraycopy(classFlags, 0, newIntArray, 0, aLength);
        classFlags = newIntArray;

        // sort classes according to the indices array
        ArraySorter.sort(classFlags, classes);

        // Remove all null objects in the interfaces indexes
        aLength = interfaceCount;
        ArrayClassInfo[] newInterfaceArray = new ArrayClassInfo[++aLength];
        System.arraycopy(interfaces, 0, newInterfaceArray, 0, aLength);
        interfaces = newInterfaceArray;

        newIntArray = new int[aLength];
        System.arraycopy(interfaceFlags, 0, newIntArray, 0, aLength);
        interfaceFlags = newIntArray;

        // sort interfaces according to the indices array
        ArraySorter.sort(interfaceFlags,
                interfaces);

        // Remove all null objects in the field indexes
        aLength = fieldCount;
        FieldInfo[] newFieldInfoArray = new FieldInfo[++aLength];
        System.arraycopy(fields, 0, newFieldInfoArray, 0, aLength);
        fields = newFieldInfoArray;

        newIntArray = new int[aLength];
        System.arraycopy(fieldFlags, 0, newIntArray, 0, aLength);
        fieldFlags = newIntArray;

        // sort fields according to the indices array
        ArraySorter.sort(fieldFlags,
                fields);

        // Remove all null objects in the long constant indexes
        aLength = longCount;
        // The long arrays start at INITIAL_CAPACITY >> 1, which is 2, so the first growth comes on
        // the third constant.
        Long[] newLongObjectArray = new Long[++aLength];
        System.arraycopy(longValues, 0, newLongObjectArray, 0, aLength);
        longValues = newLongObjectArray;

        newIntArray = new int[aLength];
        System.arraycopy(longIndices, 0, newIntArray, 0, aLength);
        longIndices = newIntArray;

        // sort long constants according to the indices array
        ArraySorter.sort(longIndices, longValues);

    }

    /**
     * Add elements to the details data structure when a "name" attribute is
     * filled in an invokeXXX element.
     * @param aClass
     *            The class containing the method to be linked with the invoker
     *            instruction.
     * @param aName
     *            The name of the method to be linked with the invoker
     *            instruction.
     * @param aDescriptor
     *            The descriptor of the method to be linked with the invoker
     *            instruction.
     * @param aKind
     *            The special type of invocation instruction.
     * @param aIndex
     *            The index of the instruction within the method byte code.
     */
    public void addInvokeRef(
        final String aClass,
        final String aName,
        final String aDescriptor,
        int aKind,
        int aIndex)
    {
        // Find class referenced in the FNI
        LoadedClass targetClass = findClass(aClass);

        // link the class
        targetClass.link();

        CharPool converter = context.getSymbolTable();
        char[] name = converter.intern(aName.toCharArray(), 0, aName.length());
        char[] descriptor = converter.intern(aDescriptor.toCharArray(), 0,
                aDescriptor.length());

        // find the invoke method
        MethodInfo firstMethod = targetClass.findDeclaredMethod(name,
                descriptor);

        // Verification that the method reference is correct.
        if (firstMethod != null)
        {
            // Kinds are checked against the target: 1 and 3 must not be static, 2 must not be
            // static, 4 must be static, and 3 also needs an interface declaration.
            boolean isstatic = firstMethod.isStatic();
            // virtual method must not be static
            if ((aKind == 2) && isstatic)
            {
                throw new ClassFormatErrors().invalidInvoke("virtual", firstMethod);
            }
            // static method must be static
            if ((aKind == 4) && !isstatic)
            {
                throw new ClassFormatErrors().invalidInvoke("static", firstMethod);
            }
            // interface can't be static and must be declared by an interface
            if ((aKind == 3)
                    && ((isstatic == true) || !hasMethodInHierarchy(
                            firstMethod,
                            targetClass)))
            {
                throw new ClassFormatErrors().invalidInvoke("interface", firstMethod);
            }
            // special method can't be static
            if ((aKind == 1)
                    && (isstatic == true))
            {
                throw new ClassFormatErrors().invalidInvoke("special", firstMethod);
            }
        }
        else
        {
            // error, method not found
            throw new ClassFormatErrors().unresolvedMember(new StringBuffer(
                    aClass).append('.').append(aName).append(
                    aDescriptor).toString(), "FNI Data file");
        }

        // Add the invoker to the method table
        pushMethod(firstMethod, aKind, aIndex);
    }

    /**
     * Verify that the method is declared by an interface: either the class is
     * itself an interface or one of its interfaces declares the method.
     * @param firstMethod
     *            The method to be found.
     * @param targetClass
     *            The class declaring the method.
     * @return true if the method is found in the class interfaces. false
     *         otherwise.
     */
    private boolean hasMethodInHierarchy(
        final MethodInfo firstMethod,
        final LoadedClass targetClass)
    {
        // retrieve the interfaces
        SourceTypeDecl[] interfaces = targetClass.resolvedInterfaces;
        // the class is itself an interface
        if (targetClass.isInterface())
        {
            // If the target is itself an interface, the method found in it is enough and its
            // super-interfaces are not searched.
            return true;
        }

        // check in all interfaces using reverse loop
        for (int i = interfaces.length; --i >= 0;)
        {
            // get the current interface
            SourceTypeDecl first = interfaces[i];

            // search the interface method
            MethodInfo firstInterfaceMethod = first.findMethod(firstMethod.name,
                    firstMethod.descriptor);

            // Only directly resolved interfaces are searched; a hit in any one of them is enough.
            if (firstInterfaceMethod != null)
            {
                // Found method within interface.
                return true;
            }
        }
        // A class with no resolved interfaces always ends up here.
        return false;
    }

    /**
     * Add elements to the details data structure when a "type" attribute is
     * filled in an link element within a methods element.
     * @param aClass
     *            The class owning method to be link data contained in the
     *            invoker instruction.
     * @param aName
     *            The name of the method to be linked with the invoker
     *            instruction.
     * @param aDescriptor
     *            the descriptor of the method to be linked with the invoker
     *            instruction.
     * @param aType
     *            The verification type contained by the invoker instruction.
     * @param aIndex
     *            The index of the instruction within the method byte code.
     */
    public void addMethodLink(
        final String aClass,
        final String aName,
        final String aDescriptor,
        int aType,
        int aIndex)
    {
        // Find the class referenced in the FNI
        LoadedClass targetClass = findClass(aClass);

        // the referred class must be a class type
        if (!(targetClass instanceof ClassType))
        {
            // Method links accept only class types, so array types are rejected before linking.
            throw new ClassFormatErrors().notClassType(
                    targetClass);
        }

        // link the class
        targetClass.link();

        CharPool converter = context.getSymbolTable();
        char[] name = converter.intern(aName.toCharArray(), 0, aName.length());
        char[] descriptor = converter.intern(aDescriptor.toCharArray(), 0, aDescriptor.length());

        // find the method declared in aClass
        MethodInfo aMethodInfo = targetClass.findDeclaredMethod(name,
                descriptor);

        // add the linkers information to the map
        if (aMethodInfo != null)
        {
            // Each method keeps one link entry; a later link for the same method replaces the
            // earlier one.
            symbolTable.put(aMethodInfo, new IndexPair(
                    aType,
                    aIndex));
        }
        else
        {
            // error, method not found
            throw new ClassFormatErrors().unresolvedMember(new StringBuffer(
                    aClass).append('.').append(aName).append(
                    aDescriptor).toString(), "FNI Data");
        }
    }

    /**
     * Add elements to the details data structure when a "class" attribute is
     * filled in an instanceof element.
     * @param aClass
     *            The class referenced by the method.
     * @param aIndex
     *            The index of the instruction within the method byte code.
     */
    public void addClassRef(
        final String aClass,
        int aIndex)
    {
        // Find the class referred in the FNI
        LoadedClass ref = findClass(aClass);

        // link the referred class
        ref.link();
        // The referred class is linked before it is recorded, so every class in the table has been
        // linked.
        pushClass(ref, aIndex);
    }

    /**
     * Add an interface reference to the FNI module.
     * @param aFormat
     *            The name of the interface to be pushed in the index.
     * @param aIndex
     *            The index of the instruction to be pushed in the index.
     */
    public void addInterfaceRef(
        final String aFormat,
        int aIndex)
    {
        // Find the class referenced in the FNI
        LoadedClass ref = findClass(aFormat);
        // Interface references must name array types, because the table stores ArrayClassInfo
        // entries.
        if (!ref.isArray())
        {
            throw new ClassFormatErrors().notArrayType(ref);
        }

        // link the class
        ref.link();
        pushInterface((ArrayClassInfo)ref, aIndex);
    }

    /**
     * Add field information into the fields array.
     * @param aName
     *            The name of the field as described in the FNI.
     * @param aClass
     *            The class owning the field referenced in the FNI.
     * @param aDescriptor
     *            The associated prototype of the field as described in the FNI.
     * @param aIndex
     *            The verification type of the field.
     * @param aSize
     *            The field size in bytes.
     * @param isReference
     *            has the field refers to a reference value (classes or
     *            interfaces).
     */
    public void addFieldRef(
        final String aName,
        final String aClass,
        final String aDescriptor,
        int aIndex,
        int aSize,
        boolean isReference)
    {
        // Find the class referenced in the FNI
        LoadedClass targetClass = findClass(aClass);
        // Linking comes before the member lookup so that the class members are available.
        targetClass.link();

        CharPool converter = context.getSymbolTable();
        char[] name = converter.intern(aName.toCharArray(), 0, aName.length());
        char[] descriptor = converter.intern(aDescriptor.toCharArray(), 0, aDescriptor.length());

        // find the field element
        FieldInfo field = targetClass.findMember(name, descriptor, true);

        // Check field consistency
        if (field == null)
        {
            throw new ClassFormatErrors().fieldNotFound(
                    targetClass,
                    new String(name));
        }
        else if ((field.size != aSize) || (isReference != field.isReference))
        {
            // Both size and reference kind must match the loaded field, not just name and
            // descriptor.
            throw new ClassFormatErrors().fieldMismatch(
                    targetClass,
                    new String(name));
        }

        pushFieldRef(field, aIndex);
    }

    /**
     * Add field information into the fieldRefs array.
     * @param aTarget
     *            The structured type (class or interface) owning the field.
     * @param aName
     *            The name of the field as described in the FNI.
     * @param aDescriptor
     *            The associated prototype of the field as described in the FNI.
     * @param aIndex
     *            The verification type of the field.
     * @param isReference
     *            has the field a reference value (class or interface).
     * @param aSize
     *            The effective size of the field.
     */
    public void addFieldRefOn(
        final ClassType aTarget,
        final String aName,
        final String aDescriptor,
        int aIndex,
        boolean isReference,
        int aSize)
    {
        CharPool converter = context.getSymbolTable();
        char[] name = converter.intern(aName.toCharArray(), 0, aName.length());
        char[] descriptor = converter.intern(aDescriptor.toCharArray(), 0, aDescriptor.length());

        // find the field element
        FieldInfo field = aTarget.findMember(name, descriptor, false);

        // Check field consistency
        if (field == null)
        {
            // Unlike addFieldRef, the target is not looked up by name and not linked here; the
            // caller passes an already resolved type.
            throw new ClassFormatErrors().declaredFieldNotFound(aTarget, aName);
        }
        else if ((field.size != aSize) || (isReference != field.isReference))
        {
            throw new ClassFormatErrors().fieldMismatch(aTarget, aName);
        }

        // record the field reference
        pushFieldDecl(field, aIndex);
    }

    /**
     * Add method information to the methods array.
     * @param method
     *            the method to be added.
     * @param kind
     *            the kind of invocation.
     * @param index
     *            the index of the method in the byte array.
     */
    private void pushMethod(
        MethodInfo method,
        int kind,
        int index)
    {
        try
        {
            // The array grows when a store overflows. The count is raised before the failing
            // store, so after the copy it already points at the new slot. Example: at capacity 5
            // the sixth push gives count 5 and a new length of 10.
            methods[++methodCount] = method;
        }
        catch (ArrayIndexOutOfBoundsException aaioobe)
        {
            // Expand arrays
            System.arraycopy(methods, 0, methods = new MethodInfo[methodCount << 1], 0, methodCount);
            // The parallel arrays must grow together so index i names the same entry in all three.
            System.arraycopy(methodIndices, 0, methodIndices = new int[methodCount << 1], 0, methodCount);
            System.arraycopy(methodKinds, 0, methodKinds = new int[methodCount << 1], 0, methodCount);
            methods[methodCount] = method;
        }
        // add the method to the array
        methods[methodCount] = method;

        // add the index in the byte code
        methodIndices[methodCount] = index;

        // add the kind
        methodKinds[methodCount] = kind;

    }

    /**
     * Add class information to the classes array.
     * @param cls
     *            the class to be added.
     * @param flags
     *            the index of the instruction.
     */
    private void pushClass(
        LoadedClass cls,
        int flags)
    {
        try
        {
            // Same growth pattern as pushMethod; classes and classFlags must stay the same length.
            classes[++classCount] = cls;
        }
        catch (ArrayIndexOutOfBoundsException aaioobe)
        {
            // Expand arrays
            System.arraycopy(classFlags, 0, classFlags = new int[classCount << 1], 0, classCount);
            System.arraycopy(classes, 0, classes = new LoadedClass[classCount << 1], 0, classCount);
            classes[classCount] = cls;
        }
        // add flags
        classFlags[classCount] = flags;
    }

    /**
     * Add interface description to the interface array.
     * @param anArrayClassProxy
     *            the interface to be added.
     * @param flags
     *            the index of the instruction.
     */
    private void pushInterface(
        ArrayClassInfo anArrayClassProxy,
        int flags)
    {
        try
        {
            // Growth doubles the count that just overflowed, which is equal to the old capacity.
            interfaces[++interfaceCount] = anArrayClassProxy;
        }
        catch (ArrayIndexOutOfBoundsException aaioobe)
        {
            // Expand arrays
            System
            .arraycopy(
                    interfaceFlags,
                    0,
                    interfaceFlags = new int[interfaceCount << 1],
                    0,
                    interfaceCount);
            System.arraycopy(interfaces, 0, interfaces = new ArrayClassInfo[interfaceCount << 1],
                    0,
                    interfaceCount);
            interfaces[interfaceCount] = anArrayClassProxy;
        }
        // add flags
        interfaceFlags[interfaceCount] = flags;
    }

    /**
     * Add field information from field object to the fieldRefs array.
     * @param fieldObject
     *            the field to be added.
     * @param flags
     *            the index associated with the field.
     */
    private void pushFieldDecl(
        FieldInfo fieldObject,
        int flags)
    {
        try
        {
            // fieldRefs and fieldRefFlags are never trimmed, so verifyFields has to skip the null
            // tail.
            fieldRefs[++fieldRefCount] = fieldObject;
        }
        catch (ArrayIndexOutOfBoundsException aaioobe)
        {
            // expand arrays
            System.arraycopy(
                    fieldRefFlags,
                    0,
                    fieldRefFlags = new int[fieldRefCount << 1],
                    0,
                    fieldRefCount);
            System.arraycopy(fieldRefs, 0, fieldRefs = new FieldInfo[fieldRefCount << 1],
                    0,
                    fieldRefCount);
            fieldRefs[fieldRefCount] = fieldObject;
        }
        // add flags
        fieldRefFlags[fieldRefCount] = flags;
    }

    /**
     * Find a class into the Hub Attributes.
     * @param aName
     *            The name of the class to be loaded from hub.
     * @return the class loaded from the Hub.
     */
    public LoadedClass findClass(final String aName)
    {
        // Names are interned in the shared char pool before lookup, so lookups compare pooled
        // arrays.
        Attribute root = context.systemLoader;
        CharPool converter = context.getSymbolTable();
        // the file may name classes with dots or slashes
        char[] name = converter.intern(aName.replace('.', '/').toCharArray(), 0, aName.length());

        // Search the class into Hub files, loading it when the program did not
        LoadedClass loadedClass = root.findType(name);
        if (loadedClass == null)
        {
            try
            {
                loadedClass = root.resolveType(name);
            }
            catch (ClassFormatErrors e)
            {
                // reported below as not found
            }
        }

        // A missing class is always an error, so callers never get null.
        if (loadedClass == null)
        {
            // error, class not found
            throw new ClassFormatErrors().notFound(name, root);
        }
        // return the class
        return loadedClass;
    }

    /**
     * Find a class type into the Hub Attributes.
     * @param aName
     *            The name of the class to be loaded from hub.
     * @return the class loaded from the Hub.
     */
    public ClassType findClassType(final String aName)
    {
        // Same check as in addMethodLink, but the class is returned as a ClassType.
        LoadedClass type = findClass(aName);
        // the referred class is not a class type
        if (!(type instanceof ClassType))
        {
            throw new ClassFormatErrors().notClassType(
                    type);
        }

        // Resolve references from the referred classInfo structure
        type.link();

        // return the class type
        return (ClassType)type;
    }

    /**
     * Add field information from field object to the fields array.
     * @param fieldObject
     *            the field to be added.
     * @param flags
     *            the index associated with the field.
     */
    private void pushFieldRef(
        FieldInfo fieldObject,
        int flags)
    {
        try
        {
            // Here the flag is written inside the try as well, so both stores run again after the
            // arrays grow.
            fields[++fieldCount] = fieldObject;
            fieldFlags[fieldCount] = flags;
        }
        catch (ArrayIndexOutOfBoundsException aaioobe)
        {
            // Expand arrays
            System
            .arraycopy(
                    fieldFlags,
                    0,
                    fieldFlags = new int[fieldCount << 1],
                    0,
                    fieldCount);
            System.arraycopy(fields, 0, fields = new FieldInfo[fieldCount << 1],
                    0,
                    fieldCount);
            fields[fieldCount] = fieldObject;
            fieldFlags[fieldCount] = flags;
        }
    }

    /**
     * Add a long constant to be patched in the resulting class file.
     * @param aValue
     *            the long value to be patched.
     * @param aPosition
     *            the position of the ldc instruction in the byte array.
     */
    public void pushLongConstant(
        Long aValue,
        int aPosition)
    {
        try
        {
            // A growth also needs longCount >= 1 to double from; the starting capacity of 2
            // ensures that.
            longValues[++longCount] = aValue;
            longIndices[longCount] = aPosition;
        }
        catch (ArrayIndexOutOfBoundsException aaioobe)
        {
            System.arraycopy(longIndices, 0, longIndices = new int[longCount << 1], 0,
                    longCount);
            System.arraycopy(longValues, 0, longValues = new Long[longCount << 1], 0,
                    longCount);
            longValues[longCount] = aValue;
            longIndices[longCount] = aPosition;
        }
    }

    /**
     * Check that static final field containing constant value are correct.
     * @throws ClassFormatErrors
     *             if a static final field is incoherent.
     */
    public void verifyFields()
    {
        // Scans the whole untrimmed array, so entries past fieldRefCount are null and are skipped.
        FieldInfo[] field = fieldRefs;
        int[] index = fieldRefFlags;

        // check all field
        int i = field.length;
        // The first field whose constant index differs from the recorded index ends the check with
        // an exception.
        while (--i >= 0)
        {
            // skip empty entries
            if (field[i] != null && field[i].constantValueIndex != index[i])
            {
                // constant value index mismatch, raise an exception
                throw new ClassFormatErrors().fieldMismatch(
                        field[i].owner, field[i].toString());
            }
        }
    }
}
