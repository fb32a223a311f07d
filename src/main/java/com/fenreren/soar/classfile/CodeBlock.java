package com.fenreren.soar.classfile;

import com.fenreren.soar.Logger;
import com.fenreren.soar.loader.BaseClassLoader;

/**
 * A class loader rebuilt from an earlier image: it holds the image's classes, which ImageLoader
 * registers, and reads the others from its class path once one is added, unless it is sealed.
 */
public class CodeBlock extends BaseClassLoader {

	/** The loader's type in the image (ImageAttribute.MAIN or OTHER). */
	public final int type;
	/**
	 * Only seal() sets it; nothing here clears it.
	 */
	public boolean sealed;

	public CodeBlock(char[] name, int type, Logger environment) {
		// No parent: a class the image does not hold is read from this loader's class path, if it
		// has one.
		super(name, null, environment);
		this.type = type;
	}

	/** From now on the loader defines no class beside those of the image. */
	public void seal() {
		sealed = true;
	}

	/** Adds a class of the image, which lookups then find without reading a class file. */
	public void register(char[] typeName, LoadedClass type) {
		// Cached so later lookups of the name find the image's class instead of reading a class
		// file.
		cacheType(typeName, type);
		// Also appends the class to the run's list of defined classes.
		environment.registerClass(type);
	}

	@Override
	protected ClassReader readClassFile(char[] typeName) {
		// sealed, or without a class path, the loader reads no class file
		if (sealed || classPath == null) {
			return null;
		}
		return super.readClassFile(typeName);
	}
}
