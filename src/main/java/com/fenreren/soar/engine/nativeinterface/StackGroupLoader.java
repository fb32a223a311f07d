package com.fenreren.soar.engine.nativeinterface;

import com.fenreren.soar.analysis.AnalysisContext;
import com.fenreren.soar.engine.nativeinterface.stackgroup.StackGroupDescriptor;
import com.fenreren.soar.engine.nativeinterface.stackgroup.errors.StackGroupPatcher;
import com.fenreren.xml.location.Locator;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Load stack group file.
 */
public class StackGroupLoader
	extends StackGroupLoaderBase {

	/** Name of the default group. */
	private static final String DEFAULT_GROUP_NAME = "default";

	/** {@code stackGroup} tag. */
	public static final String STACK_GROUP_TAG = "stackGroup";

	/** {@code single} attribute. */
	public static final String SINGLE_ATTRIBUTE = "single";

	/** List of stack group descriptors. */
	private List<StackGroupDescriptor> stackGroups;

	/**
	 * Constructor.
	 * @param aAnalysisContext the analysis context
	 */
	public StackGroupLoader(AnalysisContext aAnalysisContext) {

		// The base constructor runs before initList, so the list must not be touched from any
		// method the base constructor calls.
		super(aAnalysisContext);

		initList();

	}

	/**
	 * Initialize the empty list of descriptors.
	 */
	private void initList() {
		this.stackGroups = new ArrayList<StackGroupDescriptor>();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public StackGroupDescriptor[] getStackGroups() {
		// copy contents to array
		return stackGroups.toArray(new StackGroupDescriptor[0]);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean loadDocument(Document aDocument) {

		// collect stack group informations
		collectStackGroups(aDocument);

		// call super
		return super.loadDocument(aDocument);

	}

	/**
	 * Collect information from a XML document.
	 * @param aDocument the loaded XML document to be analyzed
	 */
	protected void collectStackGroups(Document aDocument) {

		// collect stack groups
		NodeList theNodeList = aDocument.getElementsByTagName(STACK_GROUP_TAG);
		// Iterates from the last stackGroup element to the first, so the first descriptor stored
		// for a name comes from the last element in document order.
		for (int i = theNodeList.getLength(); --i >= 0; ) {

			// load current stack group
			Element groupElement = (Element)theNodeList.item(i);

			// The name attribute is required here; an element without one yields a null attribute
			// and the next call fails.
			Attr nameAttribute = groupElement.getAttributeNode("name");

			// create the stack group descriptor
			char[] theName = StackGroupDescriptor.parseName(nameAttribute.getValue());
			boolean theSingle = getBooleanAttribute(groupElement, SINGLE_ATTRIBUTE);
			StackGroupDescriptor stackGroup = new StackGroupDescriptor(theName, theSingle);

			// locate the name attribute in the source document
			Locator locator = ((com.fenreren.xml.parser.dom.data.LocatorData)nameAttribute.getUserData(
					"locator")).locator;

			// check the stack group
			int index = stackGroups.indexOf(stackGroup);
			// Lookup relies on StackGroupDescriptor equality, so a repeated name merges into the
			// descriptor already stored.
			if (index != -1) {

				StackGroupDescriptor documentGroup = stackGroups.get(
						index);

				// Two declarations of one group must agree on the single flag; on conflict the
				// error points at both locations and this element's members are dropped.
				if (theSingle != documentGroup.single) {

					// semantic failure on single attribute
					Locator oldLocator = locations.get(stackGroup);
					// The length is computed from the location first recorded for the group, so
					// the report can cite the earlier declaration.
					int length = errorReporter.computeIndex(oldLocator.start, oldLocator.line);
					errorReporter.report(locator,
							new StackGroupPatcher(locator.line, locator.column).singleConflict(theName, length, oldLocator.source));

					// not necessary to load members
					continue;

				}

				// reuse stack group reference
				stackGroup = documentGroup;

			} else {

				// add stack group to list
				stackGroups.add(stackGroup);
				// Only the first location of each group is kept, so later conflicts are always
				// reported against it.
				locations.put(stackGroup, locator);

			}

			// load stack group contents
			loadMembers(aDocument, groupElement, stackGroup.members);

		}

	}

}
