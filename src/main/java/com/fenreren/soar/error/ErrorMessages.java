/*
 * Builds the text table for the codes in ErrorCodes: a static array indexed by code value, filled
 * once when the class is initialized. Each entry is a template in which \0 and \1 mark the first
 * and second argument; the literals escape the backslash, so the stored text holds a backslash
 * followed by a digit. Codes given no text here, and the gaps between the numbered groups, keep a
 * null entry. Because the class implements ErrorCodes, the constants serve unqualified as indices.
 */
package com.fenreren.soar.error;

public class ErrorMessages implements ErrorCodes {

	/**
	 * Public and not final, so any class can read entries by code or replace them; reading it
	 * through the class triggers the static initializer below first, so readers see the filled
	 * array.
	 */
	public static String[] messages;

	static {
		// Runs once during class initialization; an exception thrown inside loadMessages, such as
		// a store at an index of MESSAGE_COUNT or more, surfaces as an ExceptionInInitializerError
		// and leaves the class unusable.
		loadMessages();
	}

	/**
	 * Allocates a fresh array and fills it by code value, so the order of the stores below does
	 * not matter; only the static initializer calls it.
	 */
	private static void loadMessages() {
		// Size 450 (MESSAGE_COUNT) covers codes 0 through 449; the largest code stored here is 411
		// (OSGI_INVALID_PROPERTY), so any new code must stay below 450 or its store throws.
		messages = new String[MESSAGE_COUNT];
		// ERROR_NONE is also 0 and so shares this text; NumericError.withNumber selects this index
		// and supplies the number as its only argument, which fills the \0 slot.
		messages[INTERNAL_ERROR] = "Internal soar error. Please contact your vendor. (\\0)";
		messages[UNKNOWN_OPTION] = "Unknown option \"\\0\".";
		// Placeholders name argument positions, not order: here the second argument (\1, the
		// value) is printed before the first (\0, the option name).
		messages[INVALID_OPTION_VALUE] = "\"\\1\" is not a valid value for \"\\0\" soar option.";
		messages[MISSING_OPTION] = "Missing \"\\0\" Soar option(s).";
		messages[OPTION_NOT_FOUND] = "In \"\\0\" soar option, \"\\1\"  doesn't exist.";
		messages[WRITE_FAILED] = "Failed to write \\0 in \\1.";
		messages[FILE_NOT_FOUND] = "No such file \\0.";
		messages[LOAD_IO_ERROR] = "Input/output error when loading \\0.";
		messages[OPTION_IS_DIRECTORY] = "In \"\\0\" soar option, \\1  should not be a directory.";
		messages[OPTION_NOT_DIRECTORY_OR_JAR] = "In \"\\0\" soar option, \\1  should be a directory or a jar file.";
		messages[MAIN_METHOD_MISSING] = "No main(String[]) method found in \\0.";
		messages[INFO_FILE_ERROR] = "Information file \\0 can not be computing correclty due to error detected in image generation.";
		messages[EVALUATION_LIMIT] = "SOAR Evaluation version is limited. Refers to JPF user's manual for more details.";
		// The \n is a real newline, unlike the escaped \0 and \1, so the second argument starts on
		// its own line.
		messages[JAR_READ_ERROR] = "Jar file reading error : \\0.\n\\1";
		messages[WRITE_IO_ERROR] = "Input/output error when writing \\0.";
		messages[JAR_ENTRY_UNKNOWN_SIZE] = "Jar file reading error : unknown size for entry \\0 in jar \\1.";
		messages[JAR_ENTRY_OUT_OF_MEMORY] = "Jar file reading error : not enough memory to load \\0 from jar \\1.";
		messages[OPTIONS_EXCLUSIVE] = "Options [\\0] and [\\1] are exclusive.";
		messages[INVALID_XML] = "invalid xml file [\\0]";
		messages[UNSUPPORTED_FLOAT] = "Unsupported floating representation : \\0.";
		messages[UNBOUNDED_RECURSION] = "Potential unbounded recursive call detected in method \\0.";
		messages[PARSE_ERROR] = "Error when parsing \\0.";
		messages[CLINIT_DEPENDENCY_CYCLE] = "Explicit clinit dependency cycle between \\0 and \\1.";
		messages[CLINIT_CYCLE] = "Clinit cycle detected: \\0.";
		/* classfiles errors */
		messages[NO_SUCH_METHOD] = "No such method \\0 referenced by \\1.";
		messages[CLASS_NOT_FOUND] = "Class \\0 not found.";
		// CLASS_NOT_FOUND_IN_LOADER is 67, well after the next codes; entries are stored by value,
		// so this placement is harmless.
		messages[CLASS_NOT_FOUND_IN_LOADER] = "Class \\0 not found in loader \\1";
		
		messages[NO_SUCH_FIELD] = "No such field \\0 at \\1.";
		// Arguments appear in reverse order: \1 is the referring method and \0 the type it treats
		// as an interface.
		messages[INTERFACE_USED_AS_CLASS] = "Method \\1 refers to \\0 as an interface.";
		messages[ABSTRACT_METHOD_CALL] = "Call to abstract method \\0 at \\1 in a non abstract class.";
		messages[ILLEGAL_ACCESS] = "Illegal Access to \\0 at \\1.";
		messages[INTERFACE_AS_SUPERCLASS] = "Interface \\0 can not be superclass of \\1.";
		messages[CLASS_INIT_CIRCULARITY] = "Circularity has been detected while initializing class \\0.";
		messages[DUPLICATE_RESOURCE] = "Duplicated resource entries \\0. Only the first found is loaded.";
		messages[STACK_MERGE_ERROR] = "Stacks merging coherence error (\\0: \\1).";
		messages[CLASSFILE_READ_ERROR] = "Error in reading classfile \\0.";
		messages[CLASSFILE_READ_DETAIL] = "Error in reading classfile \\0 detail : \\1. ";
		messages[NO_SUCH_NATIVE] = "No such native \\0.";
		messages[NO_SUCH_RESOURCE] = "No such resource \\0.";
		messages[DUPLICATE_PROPERTY] = "Duplicated property name \\0.";
		messages[LICENSE_CHECK_FAILED] = "License check failed [\\0].";
		messages[NO_LINE_TABLE] = "No line table information in classfile of [\\0]";
		// IMAGE_FILE_ERROR is defined as INVALID_IMAGE_FILE, so this one entry at index 100 serves
		// both names.
		messages[INVALID_IMAGE_FILE] = "Invalid input image file : \\0.";
		messages[IMAGE_NO_DEBUG_INFO] = "Input image file has no debug information : \\0.";
		messages[IMAGE_NOT_MULTIPASS] = "Input image file is not compatible with multipass : \\0.";
		messages[INCOMPATIBLE_IMAGE] = "Incompatible input image file : \\0 (\\1).";
		messages[DUPLICATE_FRAGMENT] = "Duplicated soar fragments with name \\0.";
		messages[IMAGE_MISSING_SIGNATURE] = "Invalid input image file : missing signature.";
		/* limits errors */
		messages[MAX_LOCALS] = "Max locals reached in method \\0.";
		// MAX_ARGUMENTS_ALT is defined as MAX_ARGUMENTS (150), so both names read this text; index
		// 161 (RESERVED_161) is never set and stays null.
		messages[MAX_ARGUMENTS] = "Max arguments reached in method \\0.";
		messages[MAX_METHOD_LENGTH] = "Max method length reached in method \\0.";
		messages[MAX_EXCEPTION_HANDLERS] = "Max exceptions handlers reached in method \\0.";
		messages[MAX_STACK] = "Max stack reached in method \\0.";
		messages[MAX_METHODS] = "Max number of methods reached for type \\0.";
		messages[MAX_INTERFACES] = "Max number of interfaces reached for \\0.";
		// MAX_INHERITANCE_DEPTH is 160, while MAX_FIELDS, MAX_TYPES and MAX_STATICS are 157 to
		// 159, so together these stores fill every index from 150 to 160.
		messages[MAX_INHERITANCE_DEPTH] = "Max inheritance class depth reached for type \\0.";
		messages[MAX_FIELDS] = "Max number of fields reached for type \\0.";
		messages[MAX_TYPES] = "Max number of types reached.";
		messages[MAX_STATICS] = "Max number of statics reached.";

		// JPF_ERROR and JPF_ERROR_IGNORE_ALL are both 200, so this single store covers both names.
		messages[JPF_ERROR] = "Jpf file has error: all allocation definition will be ignored.";
		messages[JPF_ALLOCATION_TAG_ERROR] = "Jpf file has error: allocation tag in error will be ignored.";
		// Mixes escaped placeholders with a real newline and tab, so the second sentence prints
		// indented on a new line.
		messages[JPF_VERSION_MISMATCH] = "Jpf name and version in jpf file is not compliant with \\0 version \\1.\n\tAllocation definition will be ignored.";

		/* byte code verification errors */
		messages[INVALID_DUP_X1] = "Invalid dup_x1 instruction: The dup_x1 instruction must not be used unless value1 and value2 are both values of category 1 computational type. (\\0)";
		// INVALID_DUP_X1_ALT is also 300 and reads the INVALID_DUP_X1 entry stored just above.
		messages[INVALID_DUP_X2] = "Invalid dup_x2 instruction: The dup_x2 instruction must not be used unless value1 is value of category 1 computational type. (\\0)";
		messages[INVALID_DUP_X2_VALUE3] = "Invalid dup_x2 instruction: The dup_x2 instruction must not be used unless value3 is value of category 1 computational type. (\\0)";
		messages[INVALID_DUP2_X1] = "Invalid dup2_x1 instruction: The dup2_x1 instruction must not be used unless value2 is value of category 1 computational type. (\\0)";
		messages[INVALID_DUP2_X1_VALUE3] = "Invalid dup2_x1 instruction: The dup2_x1 instruction must not be used unless value3 is value of category 1 computational type. (\\0)";
		messages[INVALID_DUP2_X2] = "Invalid dup2_x2 instruction. (\\0)";
		messages[INVALID_DUP2] = "Invalid dup2 instruction: The dup2 instruction must not be used unless value2 is value of category 1 computational type. (\\0)";
		messages[INVALID_POP2] = "Invalid pop2 instruction. (\\0)";
		messages[INVALID_SWAP] = "Invalid swap instruction: The swap instruction must not be used unless value1 and value2 are both values of category 1 computational type. (\\0)";
		messages[FINALLY_NOT_INLINED] = "Finally blocks must be inlined. Please preverify your bytecode. (\\0)";

		/* fni errors */
		messages[FNI_NOT_ARRAY] = "FNI incompatibility : type \\0 must be an array.";
		// FNI_NOT_ARRAY_ALT shares index 350 with the FNI_NOT_ARRAY entry just above.
		messages[FNI_MISSING_INSTANCE_FIELD] = "FNI incompatibility : type \\0 must defined the instance field \\1.";
		messages[FNI_FIELD_INCOMPATIBLE] = "FNI incompatibility : field \\1 in type \\0 is not compatible with FNI data.";
		messages[FNI_NOT_CLASS] = "FNI incompatibility : type \\0 must be a class.";
		messages[FNI_MISSING_STATIC_FIELD] = "FNI incompatibility : type \\0 must defined the static field \\1.";
		messages[FNI_NOT_INTEGER] = "FNI file error : \\0 must be an integer.";
		messages[FNI_TAG_MISPLACED] = "FNI file error : tag <\\0> is expected only into <\\1> tag.";
		// Only the tag name is substituted; the four attribute names are fixed text.
		messages[FNI_MISSING_ATTRIBUTES] = "FNI file error : attributes <name>, <descriptor>, <index> and <size> are expected for <\\0> tag.";
		messages[FNI_INVALID_TAG_VALUE] = "FNI file error : invalid FNI Tag value : \"\\0\".";
		messages[FNI_FILE_ERROR] = "FNI file error : \\0.";
		messages[FNI_LINE_ERROR] = "FNI file error : line \\0 : \\1.";
		messages[FNI_ILLEGAL_ACCESS] = "FNI incompatibility : illegal \\0 access to \\1.";
		messages[NO_STACK_FOR_NATIVE] = "No stack found for native \\0.";
		
		// Codes 363 to 366 follow straight on from the FNI block. Index 250
		// (FIXED_POINT_RESERVED_250 and its alias) is never assigned and stays null; only 251 gets
		// text below.
		messages[SNI_INVALID_ARGUMENT] = "Invalid SNI method \\0 : The argument cannot be an object reference";
		messages[SNI_INVALID_ARRAY] =    "Invalid SNI method \\0 : The array argument must only be a base type array";
		messages[SNI_INVALID_RETURN] =   "Invalid SNI method \\0 : The return type must be a base type";
		messages[SNI_NOT_STATIC] =       "Invalid SNI method \\0 : The method must be static";
		

 /* Fixed Point math */
		messages[FIXED_POINT_OVERFLOW] = "Fixed Point arithmetic conversion overflow on \\0 bits";
		
		
		/* osgi messages */
		
		messages[OSGI_INVALID_VERSION] = "Invalid version format [\\1] in file [\\0]";

		// OSGI_INVALID_PACKAGE_FORMAT_ALT is defined as this code (400) and shares the entry; as
		// in OSGI_INVALID_VERSION, \1 is the bad value and \0 the file.
		messages[OSGI_INVALID_PACKAGE_FORMAT] = "Invalid export or import package format [\\1] in file [\\0]";
		
		messages[OSGI_PARSE_ERROR] = "Error when parsing [\\0]. All bundles will be ignored";
		
		messages[OSGI_RESOLUTION_FAILED] = "\\0 resolution failed. This bundle will be ignored (see information file for more details)";
		
		// This entry and OSGI_PERSISTENT_STORAGE_FAILED hold no placeholder, matching codes listed
		// with no argument.
		messages[OSGI_RESOLUTION_ALL_FAILED] = "Bundles resolution failed. All bundles will be ignored";
		
		messages[OSGI_BUNDLE_USED_FROM_MAIN] = "Bundle [\\0] is used from main(). It should never been uninstalled.";
		
		messages[OSGI_PERSISTENT_STORAGE_FAILED] = "Failed to generate OSGi ME PersistantStorage.";
		
		messages[OSGI_NO_MATCHING_EXPORT] = "No export matches imported package [\\0] of bundle [\\1].";
		
		messages[OSGI_NO_MATCHING_IMPORT] = "No import matches exported package [\\0] of bundle [\\1].";
		
		// The literal holds a non-ASCII character, so the stored text depends on the source file
		// being compiled with its matching encoding.
		messages[OSGI_START_LEVEL_NOT_RESOLVED] = "Bundle [\\0] in startLevel list n° [\\1] is not a resolved bundle.";
		
		messages[OSGI_CONFIG_READ_ERROR] = "Failed on reading configuration file [\\0] : startLevel definition will be ignored.";
		
		// Last store; indices 412 to 449, like every other code given no text above, stay null.
		messages[OSGI_INVALID_PROPERTY] = "invalid property [\\0] in configuration file [\\1] : this property will be ignored.";
		
	}
}
