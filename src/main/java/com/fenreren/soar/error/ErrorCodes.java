package com.fenreren.soar.error;

/**
 * Message codes used as indexes into ErrorMessages.messages, so every value must stay between 0
 * and MESSAGE_COUNT - 1. The "arg" notes give how many \0, \1 placeholders the matching message
 * uses.
 */
public interface ErrorCodes {

	/* Internal error */
	public final static int INTERNAL_ERROR = 0; // 1 arg
	/**
	 * ERROR_NONE shares value 0 with INTERNAL_ERROR, so a code of 0 cannot tell "no error" from an
	 * internal error; ErrorMessages fills slot 0 with the internal error text.
	 */
	public final static int ERROR_NONE = 0;

	/* soar options and general errors */
	public final static int UNKNOWN_OPTION = 1; // 1 arg
	public final static int INVALID_OPTION_VALUE = 2; // 2 arg
	public final static int MISSING_OPTION = 3; // 1 arg
	public final static int OPTION_NOT_FOUND = 4; // 2 args
	public final static int WRITE_FAILED = 5; // 2 args
	public final static int FILE_NOT_FOUND = 6; // 1 arg
	public final static int LOAD_IO_ERROR = 7; // 1 arg
	public final static int OPTION_IS_DIRECTORY = 8; // 2 args
	public final static int OPTION_NOT_DIRECTORY_OR_JAR = 9; // 2 args
	public final static int MAIN_METHOD_MISSING = 10; // 1 arg
	public final static int INFO_FILE_ERROR = 11; // 1 arg
	public final static int EVALUATION_LIMIT = 12; // no arg
	/**
	 * No arg count is noted, but the message text uses both \0 and \1.
	 */
	public final static int JAR_READ_ERROR = 13;
	public final static int WRITE_IO_ERROR = 14; // 1 arg
	public final static int JAR_ENTRY_UNKNOWN_SIZE = 15; // 2 args
	public final static int JAR_ENTRY_OUT_OF_MEMORY = 16; // 2 args
	/**
	 * No arg count is noted; the message text uses \0 and \1.
	 */
	public final static int OPTIONS_EXCLUSIVE = 17;
	/** invalid xml file */
	public final static int INVALID_XML = 18;
	/** Unsupported floating representation : \0 */
	public final static int UNSUPPORTED_FLOAT = 19;
	/**
	 * Codes 20 to 23 have messages with one or two placeholders, though none is noted here.
	 */
	public final static int UNBOUNDED_RECURSION = 20;
	public final static int PARSE_ERROR = 21;
	public final static int CLINIT_DEPENDENCY_CYCLE = 22;
	public final static int CLINIT_CYCLE = 23;

	/* Class loading errors */

	/** No such method \0 referenced by \1. */
	public final static int NO_SUCH_METHOD = 50;
	/**
	 * Same value as NO_SUCH_METHOD, so both names select one message; adding a distinct message
	 * needs a new number.
	 */
	public final static int NO_SUCH_METHOD_ALT = 50;

	/** Class \0 not found. */
	public final static int CLASS_NOT_FOUND = 51; // 1 arg
	/** No such field \0 at \1. */
	public final static int NO_SUCH_FIELD = 52; // 2 args

	/**
	 * The message names \1 as the method and \0 as the referenced type, so argument order matters.
	 */
	public final static int INTERFACE_USED_AS_CLASS = 53; // 2 args
	public final static int ABSTRACT_METHOD_CALL = 54; // 2 args
	public final static int ILLEGAL_ACCESS = 55;
	public final static int INTERFACE_AS_SUPERCLASS = 56;
	public final static int CLASS_INIT_CIRCULARITY = 57; // 1 arg
	/**
	 * DUPLICATE_RESOURCE through LICENSE_CHECK_FAILED and NO_LINE_TABLE have messages taking one
	 * or two arguments, though no count is noted.
	 */
	public final static int DUPLICATE_RESOURCE = 58;
	public final static int STACK_MERGE_ERROR = 59; // 2 args
	public final static int CLASSFILE_READ_ERROR = 60; // 1 arg
	public final static int CLASSFILE_READ_DETAIL = 61; // 2 args
	public final static int NO_SUCH_NATIVE = 62;
	/** No such resource \0. */
	public final static int NO_SUCH_RESOURCE = 63; // 1 arg
	public final static int DUPLICATE_PROPERTY = 64;
	public final static int LICENSE_CHECK_FAILED = 65;
	public final static int NO_LINE_TABLE = 66;
	/** Class \0 not found in loader \1 */
	public final static int CLASS_NOT_FOUND_IN_LOADER = 67;// 2 args
	
	/**
	 * Image file codes start at 100, leaving 68 to 99 unused.
	 */
	public final static int INVALID_IMAGE_FILE = 100; // 1 arg
	/** alternate name for INVALID_IMAGE_FILE */
	public final static int IMAGE_FILE_ERROR = INVALID_IMAGE_FILE;
	public final static int IMAGE_NO_DEBUG_INFO = 101; // 1 arg
	public final static int IMAGE_NOT_MULTIPASS = 102; // 1 arg
	public final static int INCOMPATIBLE_IMAGE = 103; // 2 args
	public final static int DUPLICATE_FRAGMENT = 104; // 1 arg
	/** Invalid input image file : missing signature.*/
	public final static int IMAGE_MISSING_SIGNATURE = 105; 
	
	
	

	/* limit errors */
	public final static int MAX_ARGUMENTS = 150; // 1 arg
	public final static int MAX_LOCALS = 151; // 1 arg
	public final static int MAX_METHOD_LENGTH = 152; // 1 arg
	public final static int MAX_EXCEPTION_HANDLERS = 153; // 1 arg
	public final static int MAX_STACK = 154; // 1 arg
	public final static int MAX_METHODS = 155; // 1 arg
	public final static int MAX_INTERFACES = 156;
	/**
	 * Out of order: 160 follows 156 in the source but sits after MAX_STATICS (159) in value. Check
	 * this block for collisions when adding a limit code.
	 */
	public final static int MAX_INHERITANCE_DEPTH = 160;
	public final static int MAX_FIELDS = 157;
    public final static int MAX_TYPES = 158;
	public final static int MAX_STATICS = 159;
	/**
	 * Same value as MAX_ARGUMENTS; both names map to one message.
	 */
	public final static int MAX_ARGUMENTS_ALT = MAX_ARGUMENTS; // alternate
	/**
	 * Has no message, so looking it up in ErrorMessages.messages yields null.
	 */
	public final static int RESERVED_161 = 161;
	public final static int JPF_ERROR_IGNORE_ALL =  200;// Jpf file has error: all allocation definition will be ignored.
	/**
	 * Same value as JPF_ERROR_IGNORE_ALL; ErrorMessages only registers text under this name.
	 */
	public final static int JPF_ERROR =  200;// Jpf file has error: all allocation definition will be ignored.
	public final static int JPF_ALLOCATION_TAG_ERROR = 201;// Jpf file has error: allocation tag in error will be ignored.
	public final static int JPF_VERSION_MISMATCH = 202;//Jpf name and version in jpf file is not compliant with \0 version \1.\n\tAllocation definition will be ignored.


	/**
	 * Both 250 names have no message, so their slot stays null. Only FIXED_POINT_OVERFLOW has text
	 * in this block.
	 */
	public final static int FIXED_POINT_RESERVED_250 = 250;
	public final static int FIXED_POINT_RESERVED_250_ALT = 250;
	public final static int FIXED_POINT_OVERFLOW = 251;

	
	/* bytecode verification errors */
	/**
	 * Invalid dup_x1 instruction: The dup_x1 instruction must not be used
	 * unless value1 and value2 are both values of category 1 computational
	 * type. (\0)
	 */
	public final static int INVALID_DUP_X1 = 300; // 1 arg
	/**
	 * Same value as INVALID_DUP_X1, which selects one message.
	 */
	public final static int INVALID_DUP_X1_ALT = 300; // 1 arg
	
	/**
	 * Invalid dup_x2 instruction: The dup_x2 instruction must not be used
	 * unless value1 is value of category 1 computational type. (\0)
	 */
	public final static int INVALID_DUP_X2 = 301; // 1 arg
	/**
	 * Invalid dup_x2 instruction: The dup_x2 instruction must not be used
	 * unless value3 is value of category 1 computational type. (\0)
	 */
	public final static int INVALID_DUP_X2_VALUE3 = 302; // 1 arg
	/**
	 * Invalid dup2_x1 instruction: The dup2_x1 instruction must not be used
	 * unless value2 is value of category 1 computational type. (\0)
	 */
	public final static int INVALID_DUP2_X1 = 303; // 1 arg
	/**
	 * Invalid dup2_x1 instruction: The dup2_x1 instruction must not be used
	 * unless value3 is value of category 1 computational type. (\0)
	 */
	public final static int INVALID_DUP2_X1_VALUE3 = 304; // 1 arg
	/** Invalid dup2_x2 instruction. (\0)*/
	public final static int INVALID_DUP2_X2 = 305; // 1 arg
	/**
	 * Invalid dup2 instruction: The dup2 instruction must not be used unless
	 * value2 is value of category 1 computational type. (\0)
	 */
	public final static int INVALID_DUP2 = 306; // 1 arg
	/** Invalid pop2 instruction. (\0) */
	public final static int INVALID_POP2 = 307; // 1 arg
	/**
	 * Invalid swap instruction: The swap instruction must not be used unless
	 * value1 and value2 are both values of category 1 computational type. (\0)
	 */
	public final static int INVALID_SWAP = 308; // 1 arg
	/** Finally blocks must be inlined. */
	public final static int FINALLY_NOT_INLINED = 309; // 1 arg


	/* fni errors */
	public final static int FNI_NOT_ARRAY = 350; // 1 arg
	/**
	 * Same value as FNI_NOT_ARRAY.
	 */
	public final static int FNI_NOT_ARRAY_ALT = 350; // 1 arg
	public final static int FNI_MISSING_INSTANCE_FIELD = 351; // 2 args
	public final static int FNI_FIELD_INCOMPATIBLE = 352; // 2 args
	public final static int FNI_NOT_CLASS = 353; // 1 arg
	public final static int FNI_MISSING_STATIC_FIELD = 354; // 2 args
	public final static int FNI_NOT_INTEGER = 355; // 1 arg
	public final static int FNI_TAG_MISPLACED = 356; // 2 args
	public final static int FNI_MISSING_ATTRIBUTES = 357; // 1 arg
	public final static int FNI_INVALID_TAG_VALUE = 358; // 1 arg
	public final static int FNI_FILE_ERROR = 359; // 1 arg
	public final static int FNI_LINE_ERROR = 360; // 2 args
	/**
	 * FNI_ILLEGAL_ACCESS takes two arguments and NO_STACK_FOR_NATIVE one, going by their message
	 * text.
	 */
	public final static int FNI_ILLEGAL_ACCESS = 361;
	public final static int NO_STACK_FOR_NATIVE = 362;
	
	/**
	 * Each SNI message takes one argument, the method, in \0.
	 */
	public final static int SNI_INVALID_ARGUMENT = 363;
	public final static int SNI_INVALID_ARRAY = 364;
	public final static int SNI_INVALID_RETURN = 365;
	public final static int SNI_NOT_STATIC = 366;
	
	/* osgi messages */
	
	/**
	 * Invalid export or import package format [\1] in file [\0]
	 */
	public final static int OSGI_INVALID_PACKAGE_FORMAT = 400;    // 2 args
	/**
	 * Same value as OSGI_INVALID_PACKAGE_FORMAT; its file goes in \0 and the bad text in \1.
	 */
	public final static int OSGI_INVALID_PACKAGE_FORMAT_ALT =OSGI_INVALID_PACKAGE_FORMAT;
	
	/**
	 * Invalid version format [\1] in file [\0]
	 */
	public final static int OSGI_INVALID_VERSION = 401;    // 2 args
	
	/**
	 * Error when parsing [\0]. All bundles will be ignored
	 */
	public final static int OSGI_PARSE_ERROR = 402;    // 1 args
	
	/**
	 *  \0 resolution failed. This bundle will be ignored (see information file for more details)
	 */
	public final static int OSGI_RESOLUTION_FAILED = 403; // 1 arg
	
	/**
	 *  Bundles resolution failed. All bundles will be ignored
	 */
	public final static int OSGI_RESOLUTION_ALL_FAILED = 404; // no arg
	
	/**
	 *  Bundle [\0] is used from main(). It should never been uninstalled.
	 */
	public final static int OSGI_BUNDLE_USED_FROM_MAIN = 405; // 1 arg
	
	/**
	 *  Failed to generate OSGi ME PersistantStorage.
	 */
	public final static int OSGI_PERSISTENT_STORAGE_FAILED = 406; // no arg

	
	/**
	 *  No export matches imported package [\0] of bundle [\1].
	 */
	public final static int OSGI_NO_MATCHING_EXPORT = 407; // 2 args
	
	/**
	 *  No import matches exported package [\0] of bundle [\1].
	 */
	public final static int OSGI_NO_MATCHING_IMPORT = 408; // 2 args
	
	
	/**
	 * Bundle [\0] in startLevel list n° [\1] is not a resolved bundle.
	 */
	public final static int OSGI_START_LEVEL_NOT_RESOLVED = 409; // 2 arg
	
	/**
	 * Failed on reading configuration file [\0] : startLevel definition will be ignored.
	 */
	public final static int OSGI_CONFIG_READ_ERROR = 410; // 1 arg
	
	
	/**
	 *invalid property [\0] in configuration file [\1] : this property will be ignored.
	 */
	public final static int OSGI_INVALID_PROPERTY = 411; // 2 arg
	

	/* message count */
	public final static int MESSAGE_COUNT = 450;

}
