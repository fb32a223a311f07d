package com.fenreren.soar.classfile;

import com.common.util.CharPool;
import ist.classfile.model.JavaClass;

/**
 * a parsed class held within an image.
 */
public class ImageTypeRef extends ImageElement {
	/**
	 * The constructor does not use the char pool.
	 */
	public JavaClass type;

	public ImageTypeRef(JavaClass type, CharPool charPool) {
		this.type = type;
	}
}
