package com.fenreren.soar.classfile;

import com.common.text.Messages;
import com.common.util.CharPool;
import com.common.util.ObjectMap;
import com.fenreren.soar.Context;
import com.fenreren.soar.analysis.AnalysisContext;
import com.fenreren.soar.analysis.ClassTable;
import com.fenreren.soar.error.ClassFormatErrors;
import com.fenreren.soar.image.ImageAttribute;
import com.fenreren.soar.image.ImageClass;
import com.fenreren.soar.image.ImageField;
import com.fenreren.soar.image.ImageMethod;
import com.fenreren.soar.image.ImageNode;
import com.fenreren.soar.image.ImageRef;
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
    public ObjectMap objectMap;
    public ClassTable classTable;

    /** mappings between image and run-time structures */
    private ObjectMap mapping;

    public ImageLoader(Context astream, ImageData image,
            CharPool charPool) {
        this.image = image;
        this.charPool = charPool;
        this.context = (AnalysisContext)astream;
        this.objectMap = context.objectMap();
        this.classTable = context.classTable;
        mapping = new ObjectMap();
    }

    /**
     * load in a new analysis context the data units read from a previously
     * generated image-file.
     */
    public void load() {
        /* we peek at the description of the SOAR to see if we have a match */
        if (image.signature != classTable.descriptor().signature()) {
            context.errors.print(
                 new ClassFormatErrors().incompatibleImage(context.options.files[0],
                                                    "Incompatible SOAR"));
            return;
        }
        // Level zero marks an invalid image; loading stops before the configuration is replaced.
        if (image.level == 0) {
            context.errors.print(
                 new ClassFormatErrors().invalidImage(context.options.files[0]));
            return;
        }
        /* we retrieve the image specific configuration */
        context.configuration = image.configuration;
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
        context.registerAttributes(classes);
        context.model.attributes = classes;
        // With no main attribute in the image, mainBlock is left as it was.
        if (main_ref != null)
            context.mainBlock = (CodeBlock)main_ref;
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
        block.initialize();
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
        Attribute attribute = context.attributeOf(ownerName);
        char[] name = memberName(member);
        LoadedClass found = attribute.lookup(name);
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
            found = createMethod(member, attribute);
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
        found.state = 3;
        linkNestedTypes(found, member.methods);
        return found;
    }

    public ArrayClassInfo createMethod(ImageClass member, Attribute parent) {
        /*
         * read name
         */
        char[] name = memberName(member);
        ArrayClassInfo method;
        // The descriptor character at index 1 decides the form: a primitive element stores its
        // type code, otherwise the element type name is stored.
        if (isObjectDescriptor(name))
            method = new ArrayClassInfo(name, typeSize(name), parent);
        else
            method = new ArrayClassInfo(name, typeName(name), parent);

        return method;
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
        type.setInterfaceInfo(member.interfaceInfo);
        return type;
    }

    public void linkMember(ImageClass member, LoadedClass found, SourceTypeDecl[] koh) {
        /*
         * main field copies
         */
        found.accessFlags = (member.flags | 0x8000);
        found.setInterfaces(koh);
        if (found.isClassType()) {
            ClassType type = (ClassType)found;
            // Each interface records this class as an implementor; interfaces themselves do not.
            for (int i = koh.length; --i >= 0;)
                koh[i].addImplementor(type);
        }
        /*
         * populate all member tables
         */
        found.instanceFields = createFields(found, member.instanceFields, false);
        found.staticFields = createFields(found, member.staticFields, true);
        found.staticRefFields = createFields(found, member.staticRefFields, true);
        found.staticDataFields = createFields(found, member.staticDataFields, true);
        found.staticInitFields = createFields(found, member.staticInitFields, true);
        found.staticConstFields = createFields(found, member.staticConstFields, true);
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
            if (found.isNested()) {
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
            if (method == null)
                context.warnings().print(
                  new ClassFormatErrors().missingMethod(
                          Messages.format(member.toString(),
                                                  new String(name), 
                                                  new String(type)), 
                                  "Previous SOAR image"));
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
            MethodInfo method = found.lookupMethod(
                        charPool.decode(
                                inner.name, 0, inner.name.length),
                        charPool.decode(
                                inner.descriptor, 0, inner.descriptor.length));
            ImageRef[] enclosedT = inner.enclosedRefs;
            int index;
            // An empty enclosedRefs array gives index -1 and an empty enclosedTypes array.
            method.lastEnclosedIndex = index = enclosedT.length - 1;
            method.enclosedTypes = new LoadedClass[index + 1];
            for (int j = 0; j <= index; j++) {
                LoadedClass enclosedC = toImageMember(
                        (ImageClass)image.resolve(enclosedT[j]));
                method.enclosedTypes[j] = enclosedC;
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
            return charPool.subChars(desc, 1, desc.length);
        return charPool.subChars(desc, 2, desc.length - 1);
    }

    public int typeSize(char[] desc) {
        return TypeDescriptors.codeOf(new char[] { desc[1] });
    }

    /**
     * @return true if the element descriptor is neither an array nor a class.
     */
    public boolean isObjectDescriptor(char[] desc) {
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
            field = new FieldInfo(found, name, type, imgData.flags | 0x8000,
                              imgData.index, 0);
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
            method.vtableIndex = imgData.vtableIndex;
            /*
             * populate methods
             */
            methods[i] = method;
        }
        return methods;
    }

    public ImageClass createMember(LoadedClass found) {
        return (ImageClass)mapping.get(found);
    }

    public ImageMethod toImageMethod(MethodInfo method) {
        return (ImageMethod)mapping.get(method);
    }

    public ImageField toImageField(FieldInfo field) {
        return (ImageField)mapping.get(field);
    }

}
