package com.fenreren.soar.classfile;

import com.common.util.CharTable;
import com.common.util.CharPool;
import com.fenreren.util.Assert;
import com.fenreren.soar.BuildConfig;
import com.fenreren.soar.Logger;
import com.fenreren.soar.error.ClassFormatErrors;
import com.fenreren.soar.error.NumericError;
import com.fenreren.soar.code.DescriptorSource;

/**
 * Base class loader: keeps the classes it has loaded, delegates lookups to
 * its parent loaders, defines classes from class file bytes and builds
 * object and primitive array types.
 */
public abstract class Attribute implements DescriptorSource {

    /** The name of this class loader instance. */
    public char name[];

    /** Build config providing well-known symbols and the symbol table. */
    protected BuildConfig names;

    /** Per-loader class map — stores only classes loaded directly by THIS loader. */
    protected CharTable classMap;

    /** Cached result of the probe in {@link #isResolvable()}: null until the probe has run. */
    private Boolean resolvable = null;

    /**
     * Parent loader chain — queried in order before loading locally.
     * Set by {@link #setParent(Attribute)} to {@code {parent}}.
     */
    protected Attribute[] parents;

    /** Number of classes defined by this loader instance. */
    public int loadedCount;

    /** Total bytes of class file data loaded by this loader. */
    public int loadedBytes;

    /** The logger instance for this loader's diagnostics. */
    public Logger environment;

    /** Set by {@link #markInitialized()}. */
    private boolean initialized;

    /** Primary parent {@link Attribute}, or null for root loaders. */
    protected Attribute parent;

    // --- Well-known class references (populated by loadWellKnownClasses()) ---

    public static ClassType objectClass;
    public static ClassType stringClass;
    public static ClassType classClass;
    public static ClassType throwableClass;
    public static ClassType errorClass;
    public static ClassType exceptionClass;
    public static ClassType runtimeExceptionClass;
    public static ClassType cloneableClass;
    public static ClassType serializableClass;
    public static ClassType booleanClass;
    public static ClassType byteClass;
    public static ClassType charClass;
    public static ClassType intClass;
    public static ClassType longClass;
    public static ClassType voidClass;
    public static SourceTypeDecl enumClass;
    public static ArrayClassInfo objectArrayClass;
    public static ArrayClassInfo stringArrayClass;
    public static ArrayClassInfo classArrayClass;
    public static ArrayClassInfo byteArrayClass;
    public static ArrayClassInfo charArrayClass;
    public static ArrayClassInfo intArrayClass;
    public static ArrayClassInfo longArrayClass;
    public static ArrayClassInfo throwableArrayClass;

    public static ClassType iterableClass;
    public static ClassType comparableClass;
    public static ClassType comparatorClass;
    public static ClassType numberClass;
    public static ClassType iteratorClass;
    public static ArrayClassInfo charArrayArrayClass;
    public static ArrayClassInfo doubleArrayClass;

    // --- Well-known method references (populated by loadWellKnownMethods()) ---
    public static MethodInfo initMethod;
    public static MethodInfo toStringMethod;
    public static MethodInfo getClassMethod;
    public static MethodInfo desiredAssertionStatusMethod;

    /**
     * Create a new Attribute class loader.
     *
     * @param name         the name for this loader
     * @param parent       the parent loader, or null
     * @param environment  the logger providing the build config
     */
    public Attribute(char[] name, Attribute parent, Logger environment) {
        this.environment = environment;
        // The environment must be non-null, because the build config comes from it, and with it
        // the symbol table and the well-known names.
        this.names = environment.getBuildConfig();
        // A null parent leaves both parent and parents null, so every delegation loop below is
        // skipped and lookups stay in this loader.
        setParent(parent);
        this.classMap = new CharTable();
        this.name = name;
    }

    public Attribute(char[] name, Logger environment) {
        this(name, null, environment);
    }

    public void setParent(Attribute p) {
        // A parent can be set only once, and a second call after a parent is set fails this
        // assertion. A null argument changes nothing.
        Assert.check(parent == null);
        if (p == null) {
            return;
        }
        parent = p;
        parents = new Attribute[] {p};
    }

    /**
     * Resolves the probe class once and caches the outcome.
     * Returns true when the probe class could be resolved.
     */
    public boolean isResolvable() {
        // The probe runs at most once per loader. A ClassFormatErrors from it is recorded as FALSE
        // rather than propagated, and later calls reuse the cached outcome.
        if (resolvable == null) {
            try {
                resolveType(this.names.probeClassName);
                resolvable = Boolean.TRUE;
            } catch (ClassFormatErrors cfe) {
                resolvable = Boolean.FALSE;
            }
        }
        return resolvable;
    }

    /** Resolve all well-known classes into static fields. */
    public void loadWellKnownClasses() {
        // These fields are static, so every loader shares them and they hold the result of the
        // latest call. A name that resolves to a different kind of class throws
        // ClassCastException, and any failure stops the remaining assignments.
        objectClass = (ClassType)resolveType(names.objectClassName);
        stringClass = (ClassType)resolveType(names.stringClassName);
        classClass = (ClassType)resolveType(names.classClassName);
        throwableClass = (ClassType)resolveType(names.throwableClassName);
        errorClass = (ClassType)resolveType(names.errorClassName);
        exceptionClass = (ClassType)resolveType(names.exceptionClassName);
        runtimeExceptionClass = (ClassType)resolveType(names.runtimeExceptionClassName);
        cloneableClass = (ClassType)resolveType(names.cloneableClassName);
        serializableClass = (ClassType)resolveType(names.serializableClassName);
        booleanClass = (ClassType)resolveType(names.booleanClassName);
        byteClass = (ClassType)resolveType(names.byteClassName);
        charClass = (ClassType)resolveType(names.charClassName);
        intClass = (ClassType)resolveType(names.intClassName);
        longClass = (ClassType)resolveType(names.longClassName);
        voidClass = (ClassType)resolveType(names.voidClassName);
        enumClass = (SourceTypeDecl)resolveType(names.enumClassName);
        objectArrayClass = (ArrayClassInfo)resolveType(names.objectArrayClassName);
        stringArrayClass = (ArrayClassInfo)resolveType(names.stringArrayClassName);
        classArrayClass = (ArrayClassInfo)resolveType(names.classArrayClassName);
        byteArrayClass = (ArrayClassInfo)resolveType(names.byteArrayClassName);
        charArrayClass = (ArrayClassInfo)resolveType(names.charArrayClassName);
        intArrayClass = (ArrayClassInfo)resolveType(names.intArrayClassName);
        longArrayClass = (ArrayClassInfo)resolveType(names.longArrayClassName);
        throwableArrayClass = (ArrayClassInfo)resolveType(names.throwableArrayClassName);
        iterableClass = (ClassType)resolveType(names.iterableClassName);
        comparableClass = (ClassType)resolveType(names.comparableClassName);
        comparatorClass = (ClassType)resolveType(names.comparatorClassName);
        numberClass = (ClassType)resolveType(names.numberClassName);
        iteratorClass = (ClassType)resolveType(names.iteratorClassName);
        charArrayArrayClass = (ArrayClassInfo)resolveType(names.charArrayArrayClassName);
        doubleArrayClass = (ArrayClassInfo)resolveType(names.doubleArrayClassName);
    }

    /** Resolve well-known methods (init, toString, getClass). */
    public void loadWellKnownMethods() {
        // This uses voidClass, comparableClass and objectClass, so loadWellKnownClasses() must
        // have run first or these calls throw NullPointerException.
        initMethod = voidClass.findMethod(names.initMethodName, names.wellKnownMethodDescriptor);
        toStringMethod = comparableClass.findMethod(names.toStringMethodName, names.wellKnownMethodDescriptor);
        getClassMethod = objectClass.findMethod(names.getClassMethodName, names.wellKnownMethodDescriptor);
        // Outside debug mode desiredAssertionStatusMethod keeps its previous value, which is null
        // unless an earlier call set it.
        if (environment.isDebug()) {
            desiredAssertionStatusMethod = objectClass.findMethod(names.desiredAssertionStatusMethodName, names.desiredAssertionStatusDescriptor);
        }
    }

    /** Look up a cached class by name. Returns null if not loaded. */
    public LoadedClass findCached(char[] typeName) {
        // A null name counts as not cached and is never passed to the map.
        if (typeName == null) {
            return null;
        }
        return (LoadedClass)classMap.get(typeName);
    }

    /**
     * Find a loaded type by name, checking parents first.
     * Unlike {@link #resolveType(char[])}, this does NOT attempt to
     * load the class if not found.
     *
     * @param typeName  the class name to look up
     * @return the loaded class, or null
     */
    public LoadedClass findType(char[] typeName) {
        // Parents are searched in order and the first hit wins, so a class cached in a parent
        // shadows one of the same name here. Nothing is loaded on a miss.
        Attribute[] parentArray = getParents(typeName);
        if (parentArray != null) {
            for (Attribute i : parentArray) {
                LoadedClass tc = i.findType(typeName);
                if (tc != null) {
                    return tc;
                }
            }
        }
        return findCached(typeName);
    }

    /** Cache a loaded class by name. */
    protected void cacheType(char[] typeName, LoadedClass loadedClass) {
        classMap.put(typeName, loadedClass);
    }

    /**
     * Create a {@link ClassType} or {@link SourceTypeDecl} from a {@link ClassReader}.
     * Resolves the superclass (loading it if needed), registers the class in
     * this loader's class map, and calls {@link LoadedClass#resolveInterfaces()}
     * and {@link LoadedClass#loadAttributes()} to finish initialization.
     * The {@code stack} holds the classes currently being defined and is used
     * to detect circular superclass chains.
     */
    protected LoadedClass defineClass(ClassReader reader, char[][] stack) {
        LoadedClass superClass = null;
        reader.parseOffsets();
        CharPool st = names.symbolTable;
        char[] superName = reader.readSuperClassName(st);
        char[] thisName = reader.readThisClassName(st);
        // The symbol table interns names, so identity comparison is enough here. The object class
        // has no superclass: it skips the cycle check and is built with a null superClass.
        if (thisName != names.objectClassName) {
            if (stack != null) {
                // The stack lists the classes whose superclass chain is being loaded. Defining A
                // (stack [A]) loads its superclass B (stack [A, B]). If B extends A, A is not
                // cached yet, so it is read again and found on the stack, which raises a
                // circularity error instead of recursing forever.
                int len = stack.length;
                for (int i = 0; i < len; i++) {
                    if (stack[i] == thisName) {
                        throw new ClassFormatErrors().circularity(thisName);
                    }
                }
                // A fresh array is built instead of writing into the given one, so the caller's
                // stack is left unchanged.
                char[][] newStack = new char[len + 1][];
                System.arraycopy(stack, 0, newStack, 0, len);
                stack = newStack;
                stack[len] = thisName;
            } else {
                stack = new char[][] {thisName};
            }
            // The superclass is loaded through the parent chain before this class object is built,
            // so the constructor always receives a defined superclass.
            superClass = loadFromParents(superName, stack);
            if (superClass.isInterface()) {
                throw new ClassFormatErrors().badSuperclass(superName, thisName);
            }
        }
        LoadedClass loadedClass;
        if (reader.isInterface()) {
            loadedClass = new SourceTypeDecl(reader, thisName, (ClassType)superClass, this);
        } else {
            loadedClass = new ClassType(reader, thisName, (ClassType)superClass, this);
        }
        environment.trace(new StringBuffer("Load ").append(thisName).append(" class file bytes.").toString());
        // The class is cached before its interfaces and attributes are processed, so any lookup of
        // this name during those steps finds it instead of reading the class file again.
        cacheType(thisName, loadedClass);
        environment.registerClass(loadedClass);
        // Only classes defined from class file bytes are counted here. Array types created below
        // change neither loadedCount nor loadedBytes.
        this.loadedCount++;
        this.loadedBytes += reader.code.length;
        loadedClass.resolveInterfaces();
        loadedClass.loadAttributes();
        return loadedClass;
    }

    /**
     * Read the class file bytes and call defineClass.
     */
    protected LoadedClass loadClass(char[] name, char[][] stack) {
        ClassReader cr = readClassFile(name);
        // A null reader means the class path has no bytes for this name.
        if (cr == null) {
            throw new ClassFormatErrors().notFound(name, this);
        }
        return defineClass(cr, stack);
    }

    /**
     * Try each parent in order for delegation.
     */
    protected LoadedClass loadFromParents(char[] name, char[][] stack) {
        // A failure in one parent is swallowed and the next parent is tried. Only when every
        // parent fails does this loader check its own cache or read the class itself.
        Attribute[] parentArray = getParents(name);
        if (parentArray != null) {
            int len = parentArray.length;
            for (int i = 0; i < len; i++) {
                try {
                    return parentArray[i].loadFromParents(name, stack);
                } catch (ClassFormatErrors e) {
                    // continue to next parent
                }
            }
        }
        return loadOrFind(name, stack);
    }

    /**
     * Check cache, or load from class file.
     */
    protected LoadedClass loadOrFind(char[] name, char[][] stack) {
        LoadedClass t;
        // The cache is checked first, so this path defines a class at most once per loader.
        if ((t = findCached(name)) == null) {
            t = loadClass(name, stack);
        }
        return t;
    }

    /**
     * Resolve a field/method/parameter descriptor type.
     * A leading 'L' and the trailing character are stripped before resolving.
     */
    public LoadedClass resolveDescriptor(char[] desc) {
        // "Ljava/lang/String;" has length 18, and interning from index 1 up to, but not including,
        // index 17 gives "java/lang/String". Any other descriptor, such as "I" or "[I", is
        // resolved unchanged.
        if (desc[0] == 'L') {
            desc = this.names.symbolTable.intern(desc, 1, desc.length - 1);
        }
        return resolveType(desc);
    }

    /**
     * Resolve a type with parent delegation.
     */
    public LoadedClass resolveType(char[] name) {
        // The delegation order matches loadFromParents: each parent in turn, then this loader.
        Attribute[] parentArray = getParents(name);
        if (parentArray != null) {
            int len = parentArray.length;
            for (int i = 0; i < len; i++) {
                try {
                    return parentArray[i].resolveType(name);
                } catch (ClassFormatErrors e) {
                    // continue
                }
            }
        }
        return resolveTypeName(name);
    }

    /**
     * Resolve a type name on this loader only (no parent delegation).
     */
    protected LoadedClass resolveTypeName(char[] name) {
        try {
            // Non-array names are looked up or loaded with no stack. An empty name throws
            // ArrayIndexOutOfBoundsException here, which ends in notFound below.
            if (name[0] != '[') {
                return loadOrFind(name, null);
            }
            LoadedClass cached = findCached(name);
            if (cached != null) {
                return cached;
            }

            int nameLength = name.length;

            // Count array depth
            int depth1;
            // depth1 ends as both the number of leading '[' and the index of the element type
            // char. A name made only of '[' runs past the end and becomes notFound.
            for (depth1 = 0; name[depth1] == '['; depth1++) {
                // just counting
            }

            LoadedClass t;
            // The innermost one-dimensional array is built first, then wrapped depth1 - 1 more
            // times. For "[[I", depth1 is 2, so "[I" is built and wrapped once to "[[I". For
            // "[Ljava/Foo;" the base runs from depth1 + 1 up to the ';', which is excluded.
            if (name[depth1] != 'L') {
                // Primitive array: 1 dimension
                t = getPrimitiveArray(TypeDescriptors.descriptorToTypeCode(new char[] {name[depth1]}));
            } else {
                // Object array: 1 dimension + identifier
                char[] base = this.names.symbolTable.intern(name, depth1 + 1, nameLength - 1);
                t = getArrayType(base);
            }

            // Wrap for additional dimensions
            // depth1 is now the index of the base type char
            // remaining chars from 0 to depth1-1 are '['
            while (--depth1 > 0) {
                // Each wrap goes through the loader that owns the current element type, and the
                // next array is cached there.
                t = t.loader.getArrayType(t.name);
            }
            return t;
        } catch(ArrayIndexOutOfBoundsException ae) {
            // Any malformed array name is reported as a class this loader could not find.
            throw new ClassFormatErrors().notFound(name, this);
        }
    }

    /**
     * Convert a base class name to its array form.
     * E.g., {@code "java/lang/Object"} → {@code "[Ljava/lang/Object;"}.
     *
     * @param baseName  the base class name
     * @return the array descriptor (e.g., "[Ljava/lang/Object;")
     */
    protected char[] toArrayName(char[] baseName) {
        return arrayDescriptorOf(baseName, names);
    }

    /**
     * Build the interned descriptor for a single-dimension array of the given type.
     * {@code "java/lang/Object"} → {@code "[Ljava/lang/Object;"};
     * an array name only gets one more leading {@code '['}.
     */
    public static char[] arrayDescriptorOf(char[] elementName, BuildConfig names) {
        // "java/lang/Object" (16 chars) becomes the 19-char "[Ljava/lang/Object;", and "[I" (2
        // chars) becomes "[[I". Interning the result lets it be compared by identity like the
        // other names. An empty name throws ArrayIndexOutOfBoundsException.
        int len = elementName.length;
        char[] arrayName;
        if (elementName[0] == '[') {
            arrayName = new char[len + 1];
            System.arraycopy(elementName, 0, arrayName, 1, len);
        } else {
            arrayName = new char[len + 3];
            arrayName[1] = 'L';
            System.arraycopy(elementName, 0, arrayName, 2, len);
            arrayName[len + 2] = ';';
        }
        arrayName[0] = '[';

        // The name should also be interned
        return names.symbolTable.intern(arrayName, 0, arrayName.length);
    }

    /**
     * Get the single-character primitive descriptor for an array type code.
     * Delegates to {@link #getPrimitiveName(int)} and returns {@code [0]}.
     */
    public char getPrimitiveChar(int typeInternal) {
        return getPrimitiveName(typeInternal)[0];
    }

    /**
     * Get the primitive descriptor for an array type code (4 to 11).
     */
    public char[] getPrimitiveName(int typeInternal) {
        // Codes 4 to 11 follow the JVM newarray atype values, and any other code raises a
        // NumericError.
        switch (typeInternal) {
            case 4:
                return names.booleanDescriptor;
            case 5:
                return names.charDescriptor;
            case 6:
                return names.floatDescriptor;
            case 7:
                return names.doubleDescriptor;
            case 8:
                return names.byteDescriptor;
            case 9:
                return names.shortDescriptor;
            case 10:
                return names.intDescriptor;
            case 11:
                return names.longDescriptor;
            default:
                throw new NumericError().withNumber(48);
        }
    }

    /**
     * Resolve an array type name with parent delegation.
     * If any parent can resolve the array name, its version is returned.
     * Otherwise delegates to {@link #getArrayType(char[])}.
     */
    public ArrayClassInfo resolveArrayType(char[] name) {
        // getParentsFor lets subclasses choose different parents for array names.
        Attribute[] parentArray = getParentsFor(name);
        if (parentArray != null) {
            int len = parentArray.length;
            for (int i = 0; i < len; i++) {
                try {
                    return parentArray[i].resolveArrayType(name);
                } catch (ClassFormatErrors cfe) {
                    // continue to next parent
                }
            }
        }
        return getArrayType(name);
    }

    /**
     * Get or create the array type whose elements are the given type.
     * The array is cached in the loader of the element type.
     */
    public ArrayClassInfo getArrayType(char[] elementName) {
        // The element type is resolved with parent delegation before the array is built. A failed
        // resolution surfaces here as ClassFormatErrors.
        LoadedClass type = resolveType(elementName);
        if (type == null) {
            throw new ClassFormatErrors().notFound(elementName, this);
        }
        return createArrayType(elementName, type);
    }

    /**
     * Extension point for subclasses to wrap array type creation.
     */
    protected ArrayClassInfo createArrayType(char[] elementName, LoadedClass elementClass) {
        char[] arrayName = toArrayName(elementName);
        // The array type is cached in the element type's loader, not in this one, so every loader
        // asking for the same element type gets the same array object.
        LoadedClass arrayType = elementClass.loader.findCached(arrayName);
        if (arrayType == null) {
            ArrayClassInfo arrayClass = new ArrayClassInfo(arrayName, elementName, elementClass.loader);
            // The array takes over the element type's flagsExtra.
            arrayClass.flagsExtra = elementClass.flagsExtra;
            elementClass.loader.cacheType(arrayName, arrayClass);
            environment.registerClass(arrayClass);
            arrayType = arrayClass;
        }
        return (ArrayClassInfo)arrayType;
    }

    /**
     * Resolve a primitive array type with parent delegation.
     * If any parent can resolve the array name, its cached version is returned.
     * Otherwise delegates to {@link #getPrimitiveArray(int)}.
     */
    public ArrayClassInfo resolvePrimitiveArray(int typeInternal) {
        // getParentsForIndex lets subclasses choose parents for each primitive type code.
        Attribute[] parentArray = getParentsForIndex(typeInternal);
        if (parentArray != null) {
            int len = parentArray.length;
            for (int i = 0; i < len; i++) {
                try {
                    return parentArray[i].resolvePrimitiveArray(typeInternal);
                } catch (ClassFormatErrors cfe) {
                    // continue to next parent
                }
            }
        }
        return getPrimitiveArray(typeInternal);
    }

    /**
     * Get or create the one-dimensional array type of a primitive type code.
     */
    public ArrayClassInfo getPrimitiveArray(int typeInternal) {
        // Format: '[' followed by the primitive descriptor char
        char[] arrayTypeDefn = new char[] {'[', getPrimitiveChar(typeInternal)};
        // Primitive arrays are cached in this loader itself with no parent lookup;
        // resolvePrimitiveArray is the method that delegates.
        char[] arrayName = this.names.symbolTable.intern(arrayTypeDefn, 0, 2);
        LoadedClass arrayType = findCached(arrayName);
        if (arrayType == null) {
            arrayType = createPrimitiveArray(typeInternal, arrayName);
        }
        return (ArrayClassInfo)arrayType;
    }

    /**
     * Extension point for subclasses to wrap primitive array creation.
     */
    protected ArrayClassInfo createPrimitiveArray(int typeInternal, char[] arrayName) {
        ArrayClassInfo arrayClass = new ArrayClassInfo(arrayName, typeInternal, this);
        cacheType(arrayName, arrayClass);
        environment.registerClass(arrayClass);
        return arrayClass;
    }
    public int getLoadedCount() {
        return this.loadedCount;
    }

    /**
     * This includes array types created for element types owned by this loader, since they are
     * cached here.
     */
    public Object[] getCachedTypes() {
        return classMap.values();
    }

    /** Hook for method-level attributes; does nothing here. */
    public void readMethodAttribute(MethodInfo method, ClassReader reader, char[] attrName, int attrOffset) {
        // No-op by default
    }

    /** Hook for field-level attributes; does nothing here. */
    public void readFieldAttribute(FieldInfo field, ClassReader reader, char[] attrName, int attrOffset) {
        // No-op by default
    }

    /**
     * Read the class attribute named {@code names.signatureAttributeName}
     * into the class's signature. Only active when {@link Logger#isDebug()} is true.
     */
    public void readClassAttribute(LoadedClass clazz, ClassReader reader, char[] attrName, int attrOffset) {
        // Only an identity match with the interned signature attribute name is read. In other
        // modes, or for other names, the attribute is ignored.
        if (environment.isDebug() && attrName == names.signatureAttributeName) {
            attrOffset += 6;
            clazz.signature = reader.readUtf8Ref(attrOffset, 0, names.symbolTable);
        }
    }

    /**
     * Read a class file using the class path entries.
     */
    protected ClassReader readClassFile(char[] name) {
        // A null result from the class path is passed on as null, and loadClass turns that into a
        // not-found error.
        byte[] bytes = getClassPath().readClassBytes(name);
        if (bytes == null) {
            return null;
        }
        return new ClassReader(bytes, this);
    }

    /**
     * Read a resource as bytes through the class path.
     *
     * @param resource  the resource path
     * @return the resource bytes, or null if not found
     */
    public byte[] getClassBytes(char[] resource) {
        return getClassPath().readClassBytesByName(resource);
    }

    /**
     * List the names in the given package (listing mode 0).
     *
     * @param packageName  the package name
     * @return array of names, or null if the package is not found
     */
    public char[][] listNames(String packageName) {
        return getClassPath().listClassNamesInJar(packageName, 0);
    }

    /**
     * List the names in the given package (listing mode 1).
     *
     * @param packageName  the package name
     * @return array of names, or null if the package is not found
     */
    public char[][] listQualifiedNames(String packageName) {
        return getClassPath().listClassNamesInJar(packageName, 1);
    }

    /**
     * List entries in a package (listing mode 0, without directories).
     *
     * @param packageName   the package name
     * @param addSlash      passed on to the class path entry
     * @return entry paths, or null
     */
    public String[] listPackageClasses(String packageName, boolean addSlash) {
        return getClassPath().listResources(packageName, 0, false, addSlash);
    }

    /**
     * List entries in a package (listing mode 1); slashes in the name are
     * replaced by dots first.
     *
     * @param packageName  the package name
     * @return entry paths, or null
     */
    public String[] listClassesInPackage(String packageName) {
        // "java/util" is passed on as "java.util".
        return getClassPath().listResources(packageName.replace('/', '.'),
            1, false, true);
    }
    /**
     * List META-INF directory entries.
     *
     * @return the entries, or null
     */
    public String[] listMetaInfEntries() {
        // This uses listing mode 2 and includes directories.
        return getClassPath().listResources("META-INF", 2, true, true);
    }

    /**
     * Find a resource by name through the class path.
     *
     * @param name  the resource path
     * @return the resource location, or null
     */
    public String findResource(char[] name) {
        return getClassPath().findClassPathContaining(new String(name));
    }

    /**
     * Get the class path entry for this loader.
     *
     * @return this loader's class path entry
     */
    public abstract ClassPathEntry getClassPath();
    /**
     * Convenience: resolve a type by name given as a String.
     *
     * @param name  type name
     * @return the resolved LoadedClass
     */
    public LoadedClass findTypeByName(String name) {
        // Interning makes the name identical to the one the loaders cache, so identity lookups
        // match.
        return resolveType(names.symbolTable.intern(name.toCharArray(), 0, name.length()));
    }

    /** Append this loader's name to a StringBuffer. */
    public void appendName(StringBuffer buffer) {
        buffer.append(name);
    }

    public String getSourceFileName() {
        return null;
    }

    /** Check if a field descriptor or array descriptor is a primitive type. */
    public boolean isPrimitive(char[] desc) {
        // desc must be non-empty. The single-char types B, C, D, F, I, J, S and Z are primitive,
        // while 'V' and class descriptors are not. An array counts as primitive when its innermost
        // element is: "[[I" is, "[Ljava/Foo;" is not.
        char leader = desc[0];
        if (leader != '[') {
            switch (leader) {
                case 'B': case 'C': case 'D': case 'F':
                case 'I': case 'J': case 'S': case 'Z':
                    return true;
            }
            return false;
        }
        int depth;
        for (depth = 0; desc[depth] == '['; depth++) {
            // just advancing past [
        }
        return desc[depth] != 'L';
    }

    /** Accept a NodeVisitor on this attribute loader. */
    public void accept(NodeVisitor visitor) {
        visitor.visitAttribute(this);
    }

    /**
     * Return the parents to consult when loading/resolving the given type.
     *
     * <p>Default returns the same array for all names. Subclasses can
     * override to return different parents based on the type name.</p>
     */
    public Attribute[] getParents(char[] typeName) {
        // This can return null when no parent was set, and callers then skip delegation.
        return this.parents;
    }

    public Attribute[] getParentsFor(char[] name) {
        return this.parents;
    }

    public Attribute[] getParentsForIndex(int typeInternal) {
        return this.parents;
    }

    public Attribute getParent() {
        return this.parent;
    }

    /** True once {@link #markInitialized()} has been called. */
    public boolean isInitialized() {
        return this.initialized;
    }

    /** Mark this attribute loader as initialized. */
    public void markInitialized() {
        this.initialized = true;
    }

}
