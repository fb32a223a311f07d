package com.fenreren.soar.classfile;

import com.fenreren.soar.analysis.ClassTable;
import com.fenreren.soar.analysis.Platform;
import com.fenreren.soar.image.ImageAttribute;
import com.fenreren.soar.image.ImageNode;
import com.fenreren.soar.image.ImageRef;

/**
 * The model of an image as reader.ImageFileReader reads it back: its signature and level, the
 * target it was written for, its loaders (one of them the main one) and its classes.
 */
public class ImageData {

	/** ClassTable.SIGNATURE for an image this linker can load, 0 for an image without a model. */
	public int signature;
	/** 1 for an image linked alone, one more for each image it stands on top of; 0 if invalid. */
	public int level;
	public Platform configuration;
	/**
	 * Empty arrays, not null, so a model without loaders or classes iterates as nothing.
	 */
	public ImageAttribute[] attributes = new ImageAttribute[0];
	/** The loader of the class path, or null. */
	public ImageAttribute mainAttribute;
	public ImageNode[] nodes = new ImageNode[0];

	/** The classes of the image; an ImageRef designates one by its index here. */
	public ImageNode[] members() {
		// Returns the array itself, so the caller's changes show here.
		return nodes;
	}

	public int typeOf(ImageAttribute attribute) {
		return attribute.type;
	}

	public ImageNode resolve(ImageRef ref) {
		// ref.address is an index into nodes; one out of range throws
		// ArrayIndexOutOfBoundsException.
		return nodes[ref.address];
	}

	/** The data of a file that is not an image, which loads as an invalid image. */
	public static ImageData invalid() {
		ImageData data = new ImageData();
		// It carries the loadable signature so it passes the signature check; level 0 is what
		// marks it invalid.
		data.signature = ClassTable.SIGNATURE;
		data.level = 0;
		return data;
	}
}
