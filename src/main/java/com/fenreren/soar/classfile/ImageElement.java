package com.fenreren.soar.classfile;

/**
 * Something an image holds: a record of its model (image.ImageNode) or a parsed class
 * (ImageTypeRef).
 */
public class ImageElement {
}
