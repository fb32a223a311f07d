package com.fenreren.soar.image;

import com.fenreren.soar.classfile.ImageElement;

/**
 * A record of the model of an image (ImageData.members), which an ImageRef designates by its
 * index.
 */
public class ImageNode extends ImageElement {
}
