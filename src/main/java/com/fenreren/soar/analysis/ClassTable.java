package com.fenreren.soar.analysis;

import com.base.util.ObjectTable;
import com.fenreren.soar.classfile.CodeBlock;
import com.fenreren.soar.runtime.extension.ClassExtension;

/**
 * What a run knows of the earlier image it links on top of (ImageLoader): the loaders and class
 * extensions it makes for it, the target and the level of that image.
 */
public class ClassTable {

	/**
	 * The first word of the model of an image ("SOA" and the version of the model's format): an
	 * image whose model starts otherwise is not compatible.
	 */
	public static final int SIGNATURE = 0x534F4101;

	/**
	 * Every loader made here gets this context as its environment.
	 */
	private final AnalysisContext context;

	/** The extension of each class of the earlier image, by class. */
	public final ObjectTable extensions = new ObjectTable();

	/** The target the earlier image was written for, or null. */
	public Platform configuration;

	/** How many images the earlier image stands on top of, plus one; 0 without one. */
	public int level;

	public ClassTable(AnalysisContext context) {
		this.context = context;
	}

	/** A loader of the earlier image, of a type of ImageAttribute. */
	public CodeBlock newBlock(int type, char[] name) {
		// With the context as its Logger, the classes the loader registers are appended to
		// context.classes.
		return new CodeBlock(name, type, context);
	}

	public ClassExtension copyExtension(ClassExtension extension) {
		return new ClassExtension(extension);
	}

	public ClassExtension newExtension(int instanceSize) {
		return new ClassExtension(instanceSize);
	}
}
