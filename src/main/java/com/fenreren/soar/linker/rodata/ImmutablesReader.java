package com.fenreren.soar.linker.rodata;

import com.base.util.ObjectVector;
import com.fenreren.soar.analysis.AnalysisContext;
import com.fenreren.soar.classfile.Attribute;
import com.fenreren.soar.error.ClassFormatErrors;
import com.fenreren.soar.immutables.format.model.ImmutableNode;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads immutables files, in the format of the bundle storage file
 * (loader/delegation/BundleStorageWriter): under an immutables element, object elements (id,
 * class) holding field elements (name, value), array elements (id, type, length) whose text
 * holds the elements, and class elements (id, type, loader). Errors are reported and the element
 * in error is dropped.
 */
public class ImmutablesReader {

	public static final String IMMUTABLES_TAG = "immutables";
	public static final String OBJECT_TAG = "object";
	public static final String ARRAY_TAG = "array";
	public static final String CLASS_TAG = "class";
	public static final String FIELD_TAG = "field";

	public final AnalysisContext context;
	/** The nodes read so far, in file order, and the loader of the file of each. */
	public final ObjectVector nodes = new ObjectVector();
	/**
	 * Kept in step with nodes: loaders.get(i) is the loader of the file of nodes.get(i), since
	 * both are added together or not at all.
	 */
	public final ObjectVector loaders = new ObjectVector();

	public ImmutablesReader(AnalysisContext context) {
		this.context = context;
	}

	/** Reads one file through the loader that holds it. */
	public void read(Attribute loader, String location) {
		// A location the loader cannot read is reported, and the file adds no nodes.
		byte[] data = loader.getClassBytes(location.toCharArray());
		if (data == null) {
			context.reporter.report(new ClassFormatErrors().readError(location, true));
			return;
		}
		Element root;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(data));
			root = document.getDocumentElement();
		} catch (Exception e) {
			context.reporter.report(new ClassFormatErrors().invalidXml(location));
			return;
		}
		// A file whose root is not an immutables element adds nothing.
		if (!root.getTagName().equals(IMMUTABLES_TAG)) {
			context.reporter.report(new ClassFormatErrors().parseError(location + ": <" + root.getTagName() + ">"));
			return;
		}
		for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
			// Text and comments between elements are skipped; any element, known or not, goes to
			// readNode.
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				ImmutableNode node = readNode((Element) child, location);
				if (node != null) {
					nodes.add(node);
					loaders.add(loader);
				}
			}
		}
	}

	/** The node of an element, or null after reporting why it has none. */
	public ImmutableNode readNode(Element element, String location) {
		String tag = element.getTagName();
		String id = element.getAttribute("id");
		// An unknown tag gives -1, which the check below reports with its id.
		int form = tag.equals(OBJECT_TAG) ? ImmutableNode.OBJECT : tag.equals(ARRAY_TAG) ? ImmutableNode.ARRAY
				: tag.equals(CLASS_TAG) ? ImmutableNode.CLASS : -1;
		// An object names its class in "class", an array or a class element in "type". DOM gives
		// an empty string for a missing attribute, so a missing id or type fails the check below.
		String type = element.getAttribute(form == ImmutableNode.OBJECT ? "class" : "type");
		if (form < 0 || id.isEmpty() || type.isEmpty()) {
			context.reporter.report(new ClassFormatErrors().parseError(location + ": <" + tag + " id=\"" + id + "\">"));
			return null;
		}
		ImmutableNode node = new ImmutableNode(form, id.toCharArray(), type, location);
		if (form == ImmutableNode.OBJECT) {
			ObjectVector names = new ObjectVector(), values = new ObjectVector();
			for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
				// Only field children count. A field without name or value keeps an empty string,
				// which the writer's check rejects later.
				if (child.getNodeType() == Node.ELEMENT_NODE && ((Element) child).getTagName().equals(FIELD_TAG)) {
					names.add(((Element) child).getAttribute("name"));
					values.add(((Element) child).getAttribute("value"));
				}
			}
			// names and values have the same length and order, so names[j] is the field that
			// values[j] fills.
			node.names = new String[names.size()];
			names.copyInto(node.names);
			node.values = new String[values.size()];
			values.copyInto(node.values);
		} else if (form == ImmutableNode.ARRAY) {
			node.values = splitElements(element.getTextContent());
			String length = element.getAttribute("length");
			// The length, when given, must count the elements the text holds.
			if (!length.isEmpty() && !length.equals(String.valueOf(node.values.length))) {
				context.reporter.report(new ClassFormatErrors().parseError(location + ": " + id + " length " + length));
				return null;
			}
		} else {
			// A class element holds no values, so the writer's loops over values do nothing for
			// it.
			node.values = new String[0];
			String loader = element.getAttribute("loader");
			node.loaderName = loader.isEmpty() ? null : loader;
		}
		return node;
	}

	/**
	 * The elements of an array's text: each "quoted" string with its quotes (a quote left open
	 * ends with its line), and each other word between spaces, line ends or commas.
	 */
	public static String[] splitElements(String text) {
		ObjectVector items = new ObjectVector();
		int i = 0, n = text.length();
		// Example: `a, "b c" d` gives a, "b c" and d; an unclosed `"ab` followed by a line end and
		// `cd` gives "ab" and cd.
		while (i < n) {
			char c = text.charAt(i);
			if (c == '"') {
				int end = i + 1;
				while (end < n && text.charAt(end) != '"' && text.charAt(end) != '\n') {
					end++;
				}
				// Closed here whether the text closes it or not.
				items.add(text.substring(i, end) + '"');
				// Skips the closing quote, or the line end that stood in for it.
				i = end + 1;
			} else if (Character.isWhitespace(c) || c == ',') {
				i++;
			} else {
				int end = i;
				// A word also stops at a quote, so `a"b"` gives a and "b".
				while (end < n && !Character.isWhitespace(text.charAt(end)) && text.charAt(end) != ',' && text.charAt(end) != '"') {
					end++;
				}
				items.add(text.substring(i, end));
				i = end;
			}
		}
		String[] result = new String[items.size()];
		items.copyInto(result);
		return result;
	}
}
