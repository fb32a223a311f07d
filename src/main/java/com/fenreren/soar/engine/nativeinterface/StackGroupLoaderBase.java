package com.fenreren.soar.engine.nativeinterface;

import com.base.util.ObjectVector;
import com.fenreren.soar.analysis.AnalysisContext;
import com.fenreren.soar.classfile.DocumentLoader;
import com.fenreren.soar.engine.nativeinterface.stackgroup.StackGroupDescriptor;
import com.fenreren.xml.location.LocatedReporter;
import com.fenreren.xml.location.Locator;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads stack group files (grammar stackgroups.xsd beside this class): a stackGroups root holding
 * stackGroup elements (name, single) whose method children name their members, formatted as
 * StackGroupHandler.formatMethodName does. This base checks the files and collects no group;
 * StackGroupLoader collects them.
 */
public class StackGroupLoaderBase extends DocumentLoader<Boolean> {

	/** The grammar, a resource beside the loader's class. */
	public static final String GRAMMAR = "stackgroups.xsd";

	/** {@code method} tag, a member of a group. */
	public static final String MEMBER_TAG = "method";

	/** {@code name} attribute of groups and members. */
	public static final String NAME_ATTRIBUTE = "name";

	/** Where each group was first declared. */
	protected Map<StackGroupDescriptor, Locator> locations = new HashMap<StackGroupDescriptor, Locator>();

	/** Reports errors at a place of a file. */
	protected LocatedReporter errorReporter;

	/** The member names of every group loaded, in file order. */
	private final ObjectVector members = new ObjectVector();

	public StackGroupLoaderBase(AnalysisContext context) {
		super(context);
		// The reporter writes into the loader's errors, so located errors are collected with the
		// others.
		errorReporter = new LocatedReporter(errors);
	}

	/**
	 * Loads a file; no file (null) loads nothing.
	 * @return true when the file was read and checked
	 */
	public boolean load(String path) {
		// No file is not an error; it only reports that nothing was read.
		if (path == null) {
			return false;
		}
		// A null result from loadFile counts as false, like Boolean.FALSE.
		return Boolean.TRUE.equals(loadFile(path));
	}

	@Override
	protected String getResourceName() {
		// The grammar that each file is checked against.
		return GRAMMAR;
	}

	@Override
	protected Boolean buildFromDocument(String location, Document document) {
		return loadDocument(document);
	}

	/** Reads the groups of a valid document; this base reads none. */
	protected boolean loadDocument(Document document) {
		// This base reads no group, so every document that reaches it counts as loaded.
		return true;
	}

	/** The groups loaded; this base has none. */
	public StackGroupDescriptor[] getStackGroups() {
		// A new empty array on each call.
		return new StackGroupDescriptor[0];
	}

	/** The member names (interned char[]) of every group loaded. */
	public ObjectVector getMembers() {
		return members;
	}

	/** An xs:boolean attribute, false when absent. */
	public boolean getBooleanAttribute(Element element, String name) {
		// DOM returns an empty string for an absent attribute, so an absent value reads as false.
		String value = element.getAttribute(name).trim();
		// Only "true" and "1" are true, the xs:boolean spellings; anything else is false.
		return value.equals("true") || value.equals("1");
	}

	/**
	 * Adds the names of the group element's method children to the group's members and to the
	 * loader's. Blanks are dropped from a name, so "m(int, int)void" is "m(int,int)void".
	 */
	public void loadMembers(Document document, Element group, ObjectVector groupMembers) {
		// Only direct children are read; text, comments and deeper elements are skipped.
		for (Node child = group.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && MEMBER_TAG.equals(((Element) child).getTagName())) {
				// Every whitespace character is removed, including those inside the name.
				char[] name = ((Element) child).getAttribute(NAME_ATTRIBUTE).replaceAll("\\s", "").toCharArray();
				// Interning makes equal names the same array, which hasMember and
				// MemberTableWriter compare with ==.
				name = symbolTable.intern(name, 0, name.length);
				groupMembers.add(name);
				// A name that several groups list appears here once per group.
				members.add(name);
			}
		}
	}
}
