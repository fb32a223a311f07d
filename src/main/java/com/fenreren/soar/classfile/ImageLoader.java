package com.fenreren.soar.classfile;

import com.base.util.CharArrays;
import com.base.util.FileUtil;
import com.base.util.ObjectTable;
import com.common.util.CharPool;
import com.fenreren.soar.analysis.AnalysisContext;
import com.fenreren.soar.analysis.ClassTable;
import com.fenreren.soar.error.ClassFormatErrors;
import com.fenreren.soar.image.ImageAttribute;
import com.fenreren.soar.image.ImageClass;
import com.fenreren.soar.image.ImageField;
import com.fenreren.soar.image.ImageMethod;
import com.fenreren.soar.image.ImageNode;
import com.fenreren.soar.image.ImageRef;
import com.fenreren.soar.reader.ImageFileReader;
import com.fenreren.soar.reader.ReaderException;
import com.fenreren.soar.runtime.extension.ClassExtension;
import com.fenreren.soar.runtime.extension.MethodTable;

/**
 * Loads the content of a previously generated SOAR image into an analysis
 * context.
 */
public class ImageLoader {

    public AnalysisContext context;
    public ImageData image;
    public CharPool charPool;
    public ObjectTable objectMap;
    public ClassTable classTable;

    /** mappings between image and run-time structures */
    private ObjectTable mapping;

    public ImageLoader(AnalysisContext astream, ImageData image,
            CharPool charPool) {
        this.image = image;
        this.charPool = charPool;
        this.context = astream;
        this.classTable = context.classTable;
        this.objectMap = classTable.extensions;
        mapping = new ObjectTable();
    }

    /**
     * Loads the earlier image that the options name (options.files[0]) into the context, before
     * the classes of the run are linked on top of it: its main loader becomes the system loader.
     * A file that cannot be read, is not an image or does not hold what it says prints its
     * error, and the context then holds nothing of it.
     */
    public static ImageLoader loadFile(AnalysisContext context) {
        String file = context.options.files[0];
        byte[] bytes = FileUtil.readFile(file);
        if (bytes == null) {
            context.reporter.report(new ClassFormatErrors().readError(file, true));
            return null;
        }
        ImageData data;
        try {
            data = new ImageFileReader(context.platform.bigEndian, context.getSymbolTable()).read(bytes);
        } catch (ReaderException | RuntimeException e) {
            data = ImageData.invalid();
        }
        ImageLoader loader = new ImageLoader(context, data, context.getSymbolTable());
        try {
            loader.load();
        } catch (ClassFormatErrors e) {
            context.reporter.report(e);
        } catch (RuntimeException e) {
            // the model names a class of another kind than it gives, or a member its class lacks
            context.reporter.report(new ClassFormatErrors().invalidImage(file));
        }
        if (context.reporter.hasErrors()) {
            context.systemLoader = null;
            context.attributes = new Attribute[0];
        }
        return loader;
    }

    /**
     * load in a new analysis context the data units read from a previously
     * generated image-file.
     */
    public void load() {
        /* we peek at the description of the SOAR to see if we have a match */
        if (image.signature != ClassTable.SIGNATURE) {
            context.reporter.report(
                 new ClassFormatErrors().incompatibleImage(context.options.files[0],
                                                    "Incompatible SOAR"));
            return;
        }
        // Level zero marks an invalid image; loading stops before the configuration is replaced.
        if (image.level == 0) {
            context.reporter.report(
                 new ClassFormatErrors().invalidImage(context.options.files[0]));
            return;
        }
        /* we retrieve the image specific configuration */
        classTable.configuration = image.configuration;
        classTable.level = image.level;
        // Classes must exist first, since every member is looked up through the attribute of its
        // owner.
        createClasses();
        /* then every member of the image is loaded */
        ImageNode[] methods = image.members();
        int i = methods.length;
        // Members are walked from the last to the first; order does not matter because
        // toImageMember loads supertypes and interfaces on demand.
        while (--i >= 0) {
            toImageMember((ImageClass)methods[i]);
        }
    }

    private void createClasses() {
        ImageAttribute[] attributes = image.attributes;
        int count = attributes.length;
        // Entries keep the image indices, so parentIndex values can be used directly in the second
        // pass.
        Attribute[] classes = new Attribute[count];
        /* first pass : create Attributes */
        ImageAttribute main = image.mainAttribute;
        Attribute main_ref = null;
        for (int i = count; --i >= 0;) {
            classes[i] = createAttribute(attributes[i]);
            if (attributes[i] == main)
                main_ref = classes[i];
        }
        context.attributes = classes;
        // The main attribute becomes the system loader; with none in the image it is left as it was.
        if (main_ref != null)
            context.systemLoader = main_ref;
        /* second pass : set parents of the classes */
        for (int i = classes.length; --i >= 0;){
        	int index = attributes[i].parentIndex;
        	// A parentIndex of -1 marks a root attribute that has no parent.
        	if (index != -1)
        		classes[i].setParent(classes[index]);
        }
    }

    private Attribute createAttribute(ImageAttribute attribute) {
        int type = image.typeOf(attribute);
        CodeBlock block = context.classTable.newBlock(type, attribute.name);
        if (attribute.sealed)
            block.seal();
        block.markInitialized();
        return block;
    }

    /**
     * Loads a member once: a second request, including one made through a supertype or interface
     * chain, returns the registered instance.
     */
    public LoadedClass toImageMember(ImageClass member) {
        /*
         * main instantiation switch
         */
        char[] ownerName = member.owner.name;
        Attribute attribute = attributeOf(ownerName);
        char[] name = memberName(member);
        LoadedClass found = attribute.findCached(name);
        if (found != null)
            return found;
        /* read super type (if any) and interface types */
        ImageRef superType = member.superclass;
        ClassType type = null;
        // The supertype is loaded recursively before this member, so it is registered first and
        // its extension exists when setMemberFlags copies it.
        if (superType != null)
            type = (ClassType)toImageMember((ImageClass)image.resolve(superType));
        ImageRef[] parms = member.interfaces;
        SourceTypeDecl[] parmTypes = new SourceTypeDecl[parms.length];
        for (int i = parmTypes.length; --i >= 0;) {
            parmTypes[i] = (SourceTypeDecl)toImageMember(
                    (ImageClass)image.resolve(parms[i]));
        }
        /* finally create the base structure */
        switch (member.kind) {
        case 1:
            found = createClassType(member, type, attribute);
            break;
        case 2:
            found = createInterfaceType(member, type, attribute);
            break;
        case 3:
            found = createArrayType(member, attribute);
            // an array extends the image's Object, not the one of the run that last loaded it
            found.superclass = type;
            found.depth = type == null ? 0 : type.depth + 1;
            break;
        // An unknown kind leaves found null, and the register and flag steps below then get null.
        default:
            break;
        }
        /* push the new info in the class table */
        ((CodeBlock)attribute).register(name, found);
        /* add the new info in the mapping map for quick retrieval */
        mapping.put(found, member);
        linkMember(member, found, parmTypes);
        setMemberFlags(member, found);
        // Linking and flags are done before this state is set; nested types are linked afterwards.
        // Past STATE_LINKED, link() leaves the class as the image gives it.
        found.state = 3;
        linkNestedTypes(found, member.methods);
        return found;
    }

    public ArrayClassInfo createArrayType(ImageClass member, Attribute parent) {
        /*
         * read name
         */
        char[] name = memberName(member);
        ArrayClassInfo array;
        // The descriptor character at index 1 decides the form: a primitive element stores its
        // type code, otherwise the element type name is stored.
        if (isPrimitiveElement(name))
            array = new ArrayClassInfo(name, typeCode(name), parent);
        else
            array = new ArrayClassInfo(name, typeName(name), parent);

        return array;
    }

    public ClassType createClassType(ImageClass member, ClassType supertype,
            Attribute parent) {
        /*
         * read name
         */
        char[] name = memberName(member);
        ClassType type = new ClassType(null, name, supertype, parent);

        return type;
    }

    public SourceTypeDecl createInterfaceType(ImageClass member,
                               ClassType supertype, Attribute parent) {
        /*
         * read name
         */
        char[] name = memberName(member);
        SourceTypeDecl type = new SourceTypeDecl(null, name, supertype, parent);
        return type;
    }

    public void linkMember(ImageClass member, LoadedClass found, SourceTypeDecl[] interfaces) {
        /*
         * main field copies
         */
        found.accessFlags = (member.flags | 0x8000);
        // The image lists every interface the class implements, which merge keeps in its order.
        found.mergeInterfaces(interfaces);
        if (found instanceof ClassType) {
            // Its supertypes record this class, through which a method finds its overriders.
            if (found.superclass != null)
                found.superclass.addSubtype((ClassType)found);
            for (int i = interfaces.length; --i >= 0;)
                interfaces[i].addSubtype((ClassType)found);
        }
        /*
         * populate all member tables
         */
        found.fields = createFields(found, member.instanceFields, false);
        found.byteFields = createFields(found, member.byteFields, true);
        found.charFields = createFields(found, member.charFields, true);
        found.intFields = createFields(found, member.intFields, true);
        found.longFields = createFields(found, member.longFields, true);
        found.objectFields = createFields(found, member.objectFields, true);
        // Subclasses read from class files number their instance slots after these.
        found.fieldSlotCount = member.instanceSize >> 2;
        found.methods = createMethods(found, member.methods);
    }

    public void setMemberFlags(ImageClass member, LoadedClass found) {
        /*
         * set up flags
         */
        ClassExtension extension;
        if (found.superclass != null) {
            // A subtype starts from a copy of its superclass extension, which therefore has to be
            // in objectMap already.
            extension = classTable.copyExtension((ClassExtension)objectMap.get(found.superclass));
        } else {
            // Root types start with a fresh extension of size 4.
            extension = classTable.newExtension(4);
        }
        extension.typeFlags = member.typeFlags;
        switch (member.kind) {
        case 1:
            if (isNested(found)) {
                extension.kindCode = 20;
            } else {
                extension.kindCode = 32;
            }
            break;
        case 2:
            extension.kindCode = 16;
            break;
        case 3:
            extension.kindCode = 16;
            break;
        default:
            break;
        }
        extension.instanceSize = member.instanceSize;
        extension.staticSize = member.staticSize;
        extension.instanceRefs = member.instanceRefs;
        extension.staticRefs = member.staticRefs;
        /*
         * build the method table from the methods of the loaded class
         */
        CharPool pool = charPool;
        byte[][] names = member.methodNames;
        byte[][] types = member.methodTypes;
        // Slots keep the image order; a method the loaded class lacks only gives a warning and
        // leaves a null slot.
        MethodInfo[] decoratedMethodTable = new MethodInfo[names.length];
        for (int i = decoratedMethodTable.length; --i >= 0;){
            char[] name = pool.decode(names[i], 0, names[i].length);
            char[] type = pool.decode(types[i], 0, types[i].length);
            MethodInfo method = found.findMethod(name, type);
            if (method == null) {
                ClassFormatErrors warning = new ClassFormatErrors().unresolvedMember(
                          new String(context.getNameProvider().qualifiedName(found.name, name, type)),
                                  "Previous SOAR image");
                warning.fatal = false;
                context.reporter.report(warning);
            }
            decoratedMethodTable[i] = method;
        }
        extension.methodTable = new MethodTable(found, decoratedMethodTable);
        // The selector count equals the number of image entries, null slots included.
        extension.selectorCount = names.length;
        /*
         * push extension in class table
         */
        objectMap.put(found, extension);
    }

    public void linkNestedTypes(LoadedClass found, ImageMethod[] inners) {
        for (int i = inners.length; --i >= 0;) {
            ImageMethod inner = inners[i];
            // The method is assumed to exist; a null result fails on the next assignment.
            MethodInfo method = found.findMethod(
                        charPool.decode(
                                inner.name, 0, inner.name.length),
                        charPool.decode(
                                inner.descriptor, 0, inner.descriptor.length));
            ImageRef[] enclosedT = inner.enclosedRefs;
            int index;
            // An empty enclosedRefs array gives index -1 and an empty enclosedTypes array.
            method.classCount = index = enclosedT.length - 1;
            method.classes = new LoadedClass[index + 1];
            for (int j = 0; j <= index; j++) {
                LoadedClass enclosedC = toImageMember(
                        (ImageClass)image.resolve(enclosedT[j]));
                method.classes[j] = enclosedC;
            }
        }
    }

    public char[] memberName(ImageClass member) {
        byte[] src = member.name; 
        char[] name;
        // Other names lose their first and last characters, so for example "LFoo;" is decoded as
        // "Foo".
        if (member.isArray()) {
            /* array names are kept whole */
            name = charPool.decode(src, 0, src.length);
        } else { // remove the first and the last character
             name =  charPool.decode(src, 1, src.length - 1);
        }

        return name;
    }

    public char[] typeName(char[] desc) {
        // An array element keeps everything after the first character, while a class element drops
        // two leading characters and the trailing ';', so "[LFoo;" gives "Foo".
        if (desc[1] == '[') // arrays have ; omitted
            return charPool.slice(desc, 1, desc.length);
        return charPool.slice(desc, 2, desc.length - 1);
    }

    public int typeCode(char[] desc) {
        return TypeDescriptors.descriptorToTypeCode(new char[] { desc[1] });
    }

    /** A class named inside another one. */
    private static boolean isNested(LoadedClass found) {
        char[] name = found.getSimpleName();
        for (int i = name.length; --i > 0;) {
            if (name[i] == '$')
                return true;
        }
        return false;
    }

    /** The loader of the image with that name. */
    private Attribute attributeOf(char[] name) {
        Attribute[] attributes = context.attributes;
        for (int i = attributes.length; --i >= 0;) {
            if (CharArrays.equal(attributes[i].name, name))
                return attributes[i];
        }
        throw new ClassFormatErrors().invalidImage(context.options.files[0]);
    }

    /**
     * @return true if the element descriptor is neither an array nor a class.
     */
    public boolean isPrimitiveElement(char[] desc) {
        return ((desc[1] != '[') && (desc[1] != 'L'));
    }

    /**
     * @param found is the field's container.
     */
    public FieldInfo[] createFields(LoadedClass found, ImageField[] decoratedFields,
            boolean allocate) {
        FieldInfo[] fields = new FieldInfo[decoratedFields.length];
        FieldInfo field;
        ImageField imgData;
        char[] name, type;
        // Filled from the last to the first while keeping the image order; each field is mapped
        // back to its image data for toImageField.
        for (int i = fields.length; --i >= 0;) {
            imgData = decoratedFields[i];
            /*
             * read name
             */
            name = charPool.decode(imgData.name, 0, imgData.name.length);
            type = charPool.decode(imgData.descriptor, 0, imgData.descriptor.length);
            // The slot gives the field's offset in an instance.
            field = new FieldInfo(found, name, type, imgData.flags | 0x8000,
                              imgData.index, imgData.slot);
            /* emulation of field decoration */
            mapping.put(field, imgData);
            /*
             * copy the constant value reference
             */
            field.constantValueIndex = imgData.constantIndex;
            fields[i] = field;
        }
        return fields;
    }

    public MethodInfo[] createMethods(LoadedClass found, ImageMethod[] decoratedMethods) {
        MethodInfo[] methods = new MethodInfo[decoratedMethods.length];
        MethodInfo method;
        char[] name, type;
        ImageMethod imgData;
        for (int i = methods.length; --i >= 0;) {
            imgData = decoratedMethods[i];
            /*
             * read name
             */
            name = charPool.decode(imgData.name, 0, imgData.name.length);
            type = charPool.decode(imgData.descriptor, 0, imgData.descriptor.length);
            // Methods are created with index -1, and their vtable index comes from the image.
            method = new MethodInfo(found, name, type, imgData.flags | 0x8000, -1);
             /* emulation of method decoration */
            mapping.put(method, imgData);
            /*
             * copy the virtual method table attributes 
             */
            method.vtableSlot = imgData.vtableIndex;
            /*
             * populate methods
             */
            methods[i] = method;
        }
        return methods;
    }

    public ImageClass toImageClass(LoadedClass found) {
        return (ImageClass)mapping.get(found);
    }

    public ImageMethod toImageMethod(MethodInfo method) {
        return (ImageMethod)mapping.get(method);
    }

    public ImageField toImageField(FieldInfo field) {
        return (ImageField)mapping.get(field);
    }

}
