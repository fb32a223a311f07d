package com.fenreren.soar.engine.nativeinterface;

import com.fenreren.soar.classfile.ClassType;
import com.fenreren.soar.error.ClassFormatErrors;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an FNI description file for a FniLoader. Its tags, under a root {@code fni}:
 * <ul>
 * <li>{@code invokespecial}, {@code invokevirtual}, {@code invokeinterface}, {@code invokestatic}
 * (class, name, descriptor, index): the method an invoke instruction calls;</li>
 * <li>{@code methods} (class) holding {@code link} tags (name, descriptor, type, index): the
 * link data of methods of the class;</li>
 * <li>{@code instanceof}, {@code checkcast} (class, index): a class an instruction names;</li>
 * <li>{@code array} (class, index): an array type an instruction names;</li>
 * <li>{@code field} (class, name, descriptor, index, size): a static field;</li>
 * <li>{@code type} (class) holding {@code field} tags (name, descriptor, index, size): instance
 * fields of the class;</li>
 * <li>{@code long} (value, index): a long constant loaded at the index.</li>
 * </ul>
 * Class names take dots or slashes. A field is a reference when its descriptor starts with L or [.
 * Each mismatch throws its numbered error.
 */
public class FniHandler extends DefaultHandler {

	public static final String ROOT_TAG = "fni";
	public static final String METHODS_TAG = "methods";
	public static final String LINK_TAG = "link";
	public static final String TYPE_TAG = "type";
	public static final String FIELD_TAG = "field";

	/** The invoke tags, by kind: 1 special, 2 virtual, 3 interface, 4 static. */
	public static final String[] INVOKE_TAGS = {null, "invokespecial", "invokevirtual", "invokeinterface", "invokestatic"};

	private final FniLoader loader;

	/** The class of the enclosing methods tag, or null. */
	private String methodsClass;

	/** The type of the enclosing type tag, or null. */
	private ClassType fieldsType;

	public FniHandler(FniLoader loader) {
		this.loader = loader;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// The kind is the array index, 4 down to 1; index 0 holds null and is never compared.
		for (int kind = INVOKE_TAGS.length; --kind >= 1;) {
			if (qName.equals(INVOKE_TAGS[kind])) {
				loader.addInvokeRef(required(qName, attributes, "class"), required(qName, attributes, "name"),
						required(qName, attributes, "descriptor"), kind, integer(qName, attributes, "index"));
				// An invoke tag needs no other handling.
				return;
			}
		}
		// The root tag carries nothing.
		if (qName.equals(ROOT_TAG)) {
			return;
		} else if (qName.equals(METHODS_TAG)) {
			// Holds until the closing methods tag, which clears it; link tags read it.
			methodsClass = required(qName, attributes, "class");
		} else if (qName.equals(LINK_TAG)) {
			// A link tag outside a methods tag has no class to attach to.
			if (methodsClass == null) {
				throw new ClassFormatErrors().tagMisplaced(LINK_TAG, METHODS_TAG);
			}
			loader.addMethodLink(methodsClass, required(qName, attributes, "name"), required(qName, attributes, "descriptor"),
					integer(qName, attributes, "type"), integer(qName, attributes, "index"));
		} else if (qName.equals("instanceof") || qName.equals("checkcast")) {
			loader.addClassRef(required(qName, attributes, "class"), integer(qName, attributes, "index"));
		} else if (qName.equals("array")) {
			loader.addInterfaceRef(required(qName, attributes, "class"), integer(qName, attributes, "index"));
		} else if (qName.equals(TYPE_TAG)) {
			// When no type is found, fieldsType stays null and the field tags inside are read as
			// static fields, which then need their own class attribute.
			fieldsType = loader.findClassType(required(qName, attributes, "class"));
		} else if (qName.equals(FIELD_TAG)) {
			String name = required(qName, attributes, "name");
			String descriptor = required(qName, attributes, "descriptor");
			int index = integer(qName, attributes, "index");
			int size = integer(qName, attributes, "size");
			// Only object and array descriptors count as references.
			boolean reference = descriptor.startsWith("L") || descriptor.startsWith("[");
			if (fieldsType != null) {
				loader.addFieldRefOn(fieldsType, name, descriptor, index, reference, size);
			} else {
				// addFieldRef takes size before the reference flag, the reverse of addFieldRefOn.
				loader.addFieldRef(name, required(qName, attributes, "class"), descriptor, index, size, reference);
			}
		} else if (qName.equals("long")) {
			String value = required(qName, attributes, "value");
			try {
				// Surrounding blanks are allowed; a value outside the long range is a
				// NumberFormatException and so reported as not an integer.
				loader.pushLongConstant(Long.valueOf(value.trim()), integer(qName, attributes, "index"));
			} catch (NumberFormatException e) {
				throw new ClassFormatErrors().notInteger(value);
			}
		} else {
			// Every tag not named above, including misspelled ones, fails the whole file.
			throw new ClassFormatErrors().invalidTagValue(qName);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// Clearing makes a later link tag misplaced and a later field tag static. Nesting is not
		// tracked: any closing tag clears the value.
		if (qName.equals(METHODS_TAG)) {
			methodsClass = null;
		} else if (qName.equals(TYPE_TAG)) {
			fieldsType = null;
		}
	}

	/** The attribute's value; every attribute a tag takes is required. */
	private static String required(String tag, Attributes attributes, String name) {
		String value = attributes.getValue(name);
		// An absent attribute fails, whatever tag it belongs to.
		if (value == null) {
			throw new ClassFormatErrors().missingAttributes(tag);
		}
		return value;
	}

	private static int integer(String tag, Attributes attributes, String name) {
		String value = required(tag, attributes, name);
		try {
			// Surrounding blanks are allowed, so " 12 " reads as 12.
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			throw new ClassFormatErrors().notInteger(value);
		}
	}
}
