/*
 * Builds an in-memory XML object graph that describes a set of bundles, then writes it as one
 * "immutables" document to a file. The constructor sizes the bundle table and registers a shared
 * empty version. addBundle is then called once per bundle; it creates the bundle's object, its
 * version object, its manifest header arrays and, through resolveKeyName, a class entry for its
 * activator. addDependencyArrays then adds each dependency array under the id that addBundle
 * already wrote, and writeStorage assembles everything into the document. Elements refer to each
 * other only by string id, so the suffix conventions in the constants must stay the same across
 * all the methods.
 */
package com.fenreren.soar.loader.delegation;

import com.base.util.ObjectTable;
import com.fenreren.xml.XmlOutput;
import com.fenreren.xml.XmlFactory;
import com.fenreren.xml.XmlText;
import com.fenreren.xml.XmlAttribute;
import com.fenreren.xml.XmlDocument;
import com.fenreren.xml.XmlElement;
import com.fenreren.xml.XmlNode;
import com.fenreren.soar.bundle.model.Bundle;
import com.fenreren.soar.bundle.model.Version;
import com.fenreren.soar.analysis.AnalysisContext;
import com.fenreren.soar.classfile.LoadedClass;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class BundleStorageWriter {

	/**
	 * bundleObjects and the header array's children are sized to bundles.length and filled by
	 * index, so this length sets how many addBundle calls fit.
	 */
	public BundleStorageWriter(Bundle[] bundles) {
		this.bundles = bundles;
		// Key table
		final int nbBundles = bundles.length;
		keyTable = new ObjectTable();
		keyObjects = new ArrayList();
		// Starts at -1, so the first activator class id ends in 0, for example "foo$C0".
		objectCounter = -1;
		// Delegates table
		dependencyArrays = new ArrayList();
		keyArrays = new ArrayList();
		valueArrays = new ArrayList();
		versionObjects = new ArrayList();
		// Bundle table
		bundleObjects = new XmlElement[nbBundles];
		// addBundle pre-increments this counter, so the first bundle fills slot 0.
		bundleCount = -1;
		// The header array always has id "_$G0" (GENERIC_SUFFIX followed by 0) and lists the
		// bundle ids as quoted strings in the order addBundle was called.
		headerArray = XmlFactory.element(ARRAY_TAG, new XmlAttribute[] {
				XmlFactory.attribute(ID_ATTR, "_$G0"),
				XmlFactory.attribute(TYPE_ATTR, STRING_ARRAY_CLASS), XmlFactory.attribute(LENGTH_ATTR, nbBundles) });
		headerArray.children = new XmlText[nbBundles];
		// The shared empty version object is created only when at least one bundle could refer to
		// it through EMPTY_VALUE_NAME.
		if (nbBundles >= 1)
			addVersionObject(EMPTY_VALUE_NAME, Version.empty());
	}

	public boolean writeStorage(String file) {
		final XmlElement immutables = XmlFactory.element(IMMUTABLES_NAME, (XmlAttribute[]) null);
		final int nbBundles = bundleObjects.length;
		// There is one slot per bundle object and one per collected list entry, plus one for
		// headerArray. Example: 2 bundles, 1 class entry, 1 dependency array, 2 version objects
		// (the empty one and one real one) and one header key/value pair give 2+1+1+2+1+1+1 = 9.
		final XmlNode[] objects = immutables.children = new XmlNode[nbBundles
		        + keyObjects.size() + dependencyArrays.size()
		        + versionObjects.size() + keyArrays.size() + valueArrays.size()
		        + 1];
		int index;
		index = nbBundles;
		// Bundle objects come first, in addBundle order, and the header array follows at index
		// nbBundles.
		System.arraycopy(bundleObjects, 0, objects, 0, nbBundles);
		objects[index++] = headerArray;
		// Each list is copied from its last entry to its first, so later additions come before
		// earlier ones. The empty version, added in the constructor, therefore ends up last among
		// the versions.
		for (int i = keyObjects.size(); --i >= 0;)
			objects[index++] = keyObjects.get(i);
		for (int i = dependencyArrays.size(); --i >= 0;)
			objects[index++] = dependencyArrays.get(i);
		for (int i = versionObjects.size(); --i >= 0;)
			objects[index++] = versionObjects.get(i);
		for (int i = keyArrays.size(); --i >= 0;)
			objects[index++] = keyArrays.get(i);
		for (int i = valueArrays.size(); --i >= 0;)
			objects[index++] = valueArrays.get(i);
		// Output the encoded result
		XmlDocument encoder = XmlFactory.document(null, immutables);
		XmlOutput byteStream = new XmlOutput();
		// The whole document is rendered to a string before the file is opened.
		encoder.writeTo(byteStream);
		// Creates the parent directories of the target file.
		File parent = new File(file).getParentFile();
		if (parent != null) {
			// The result of mkdirs is not checked. If the directories are missing, the FileWriter
			// below throws an IOException and the method returns false.
			parent.mkdirs();
		}
		FileWriter writer = null;
		try {
			writer = new FileWriter(file);
			// FileWriter encodes with the platform default charset.
			writer.write(byteStream.toString());
			writer.close();
			// Returns true only after both the write and the close succeed. Any IOException is
			// logged at level 4 and the method falls through to return false.
			AnalysisContext.logger.log(2, "OSGi-ME Persistent Storage written to "+file);
			return true;
		} catch (IOException e) {
			AnalysisContext.logger.log(4, "Failed to write OSGi-ME Persistent Storage file to "+file);
		} finally {
			// Closes again in case the write failed before the close in the try block. Errors here
			// are discarded so they do not change the result.
			try {
				if (writer != null)
					writer.close();
			} catch (IOException ignored) {
			}
		}
		return false;
	}

	/**
	 * Each call takes the next slot in bundleObjects and in the header array. Fields are written
	 * in this order: id, location, version, lastModifiedDate, startLevel, optional activator,
	 * disallowUninstall, optional dependingBundles, then the optional header keys and values.
	 */
	public void addBundle(Bundle bundle, BundleLoader loader) {
		final char[] bundleID = bundle.getInternedName();
		XmlElement bundleObject = XmlFactory.element(OBJECT_TAG, new XmlAttribute[] {
				XmlFactory.attribute(ID_ATTR, bundleID),
				XmlFactory.attribute(CLASS_ATTR, BUNDLE_DATA_STORAGE_CLASS) });
		String stringID = new String(bundleID);
		String dependenciesID = stringID + DEPENDENCIES_SUFFIX;
		// Count parameters
		Bundle[] delegates = bundle.dependencies;
		// Six fields are always written. A bundle with an activator, two dependencies and no
		// headers gets 6+1+1 = 8 fields.
		int count = 6;
		if (delegates != null && delegates.length > 0)
			count++;
		if (bundle.activator != null)
			count++;

		String keysID = stringID + HEADER_KEYS_SUFFIX, valuesID = stringID
		        + HEADER_VALUES_SUFFIX;
		// The header arrays are created and referenced only when the bundle has at least one
		// manifest header.
		boolean hasHeaders = !bundle.headers.isEmpty();
		if (hasHeaders) {
			addHeaderMaps(keysID, valuesID, bundle.headers);
			count += 2;
		}

		// Set version <field>
		String versionID;
		// Empty versions share the object registered in the constructor. Any other version gets
		// its own object, whose id is the bundle id plus "$V".
		if (Version.isEmpty(bundle.version)) {
			versionID = EMPTY_VALUE_NAME;
		} else {
			versionID = new String(bundleID) + VALUE_SUFFIX;
			addVersionObject(versionID, bundle.version);
		}
		XmlElement[] elements = new XmlElement[count];
		int i = -1;
		elements[++i] = intAttribute(BUNDLE_ID_ATTR, bundle.index);
		elements[++i] = stringAttribute(LOCATION_ATTR, bundle.location);
		// Unlike location, the version field holds an id reference written unquoted, not a quoted
		// string.
		elements[++i] = attribute(VERSION_ATTR, versionID);
		// The timestamp is taken when the object is built, so two runs over identical input
		// produce different output.
		elements[++i] = longAttribute(LAST_MODIFIED_ATTR, System.currentTimeMillis());
		elements[++i] = intAttribute(START_LEVEL_ATTR, bundle
		        .getStartLevel());
		// The activator field refers by id to a class entry, and resolveKeyName reuses the entry
		// when the same loaded class was already registered.
		if (bundle.activator != null)
			elements[++i] = attribute(ACTIVATOR_ATTR, resolveKeyName(
			        loader, bundle.activator, bundleID));
		elements[++i] = attribute(DISALLOW_UNINSTALL_ATTR, "false");
		if (delegates != null && delegates.length > 0) {
			// Only the id is written here. addDependencyArrays builds the matching array from the
			// same id formula.
			elements[++i] = attribute(DEPENDING_BUNDLES_ATTR, dependenciesID);
		}
		// Manifest headers
		if(hasHeaders) {
			elements[++i] = attribute(MANIFEST_HEADER_KEYS_ATTR, keysID);
			elements[++i] = attribute(MANIFEST_HEADER_VALUES_ATTR, valuesID);
		}
		bundleObject.children = elements;
		// headerArray
		StringBuffer arrayElemBuffer = new StringBuffer();
		arrayElemBuffer.append('"').append(stringID).append('"');
		// The XmlText holds the whole quoted id, as the other string arrays do.
		headerArray.children[++bundleCount] = new XmlText(0,
				arrayElemBuffer.length(), arrayElemBuffer.toString().toCharArray());
		// bundleCount was just incremented above, so the object and its header entry share one
		// index.
		bundleObjects[bundleCount] = bundleObject;
	}

	/**
	 * Builds two parallel string arrays: slot i of the keys array and slot i of the values array
	 * come from the same header, in the Hashtable's enumeration order. Both arrays are sized from
	 * headers.size(), so the enumeration fills every slot.
	 */
	private void addHeaderMaps(String keysID, String valuesID, Hashtable headers) {
		int headerCount = headers.size();
		XmlElement keys = XmlFactory.element(BundleStorageWriter.ARRAY_TAG, new XmlAttribute[] {
				XmlFactory.attribute(BundleStorageWriter.ID_ATTR, keysID),
				XmlFactory.attribute(BundleStorageWriter.TYPE_ATTR, BundleStorageWriter.STRING_ARRAY_CLASS),
				XmlFactory.attribute(BundleStorageWriter.LENGTH_ATTR, headerCount) });
		keys.children = new XmlText[headerCount];
		XmlElement values = XmlFactory.element(BundleStorageWriter.ARRAY_TAG, new XmlAttribute[] {
				XmlFactory.attribute(BundleStorageWriter.ID_ATTR, valuesID),
				XmlFactory.attribute(BundleStorageWriter.TYPE_ATTR, BundleStorageWriter.STRING_ARRAY_CLASS),
				XmlFactory.attribute(BundleStorageWriter.LENGTH_ATTR, headerCount) });
		values.children = new XmlText[headerCount];
		Enumeration keysEnumeration = headers.keys();
		int i = 0;
		StringBuilder keyBuilder, valueBuilder;
		String key, value;
		while(keysEnumeration.hasMoreElements()) {
			key = (String) keysEnumeration.nextElement();
			value = (String) headers.get(key);
			keyBuilder = new StringBuilder();
			valueBuilder = new StringBuilder();
			// Keys and values are wrapped in double quotes, so a header Foo with value bar becomes
			// "Foo" and "bar".
			keyBuilder.append('"').append(key).append('"');
			valueBuilder.append('"').append(value).append('"');
			keys.children[i] = new XmlText(keyBuilder.toString().toCharArray());
			values.children[i++] = new XmlText(valueBuilder.toString().toCharArray());
		}
		keyArrays.add(keys);
		valueArrays.add(values);
	}

	/**
	 * The loop fills from the end, but each delegate keeps its own index, so the array order
	 * matches bundle.dependencies.
	 */
	private void addDependencyArray(String dependenciesID, Bundle[] delegates) {
		final int length = delegates.length;
		XmlElement dependencies = XmlFactory.element(ARRAY_TAG, new XmlAttribute[] {
				XmlFactory.attribute(ID_ATTR, dependenciesID),
				XmlFactory.attribute(TYPE_ATTR, STRING_ARRAY_CLASS), XmlFactory.attribute(LENGTH_ATTR, length) });
		dependencies.children = new XmlText[length];
		StringBuilder builder;
		for (int i = length; --i >= 0;) {
			builder = new StringBuilder();
			builder.append('"').append(delegates[i].getInternedName()).append('"');
			dependencies.children[i] = new XmlText(builder.toString().toCharArray());
		}
		dependencyArrays.add(dependencies);
	}

	/**
	 * The fields are major, minor and micro, plus qualifier as a quoted string only when it is
	 * non-null, so the element has 3 or 4 children.
	 */
	private void addVersionObject(String versionID, Version version) {
		XmlElement[] elements = new XmlElement[(version.qualifier == null ? 3 : 4)];
		elements[0] = intAttribute(MAJOR_ATTR, version.major);
		elements[1] = intAttribute(MINOR_ATTR, version.minor);
		elements[2] = intAttribute(MICRO_ATTR, version.micro);
		if (version.qualifier != null) {
			elements[3] = stringAttribute(QUALIFIER_ATTR, version.qualifier);
		}
		XmlElement versionObject = XmlFactory.element(OBJECT_TAG, new XmlAttribute[] {
				XmlFactory.attribute(ID_ATTR, versionID),
				XmlFactory.attribute(CLASS_ATTR, VERSION_CLASS) });
		versionObject.children = elements;
		versionObjects.add(versionObject);
	}

	/**
	 * Produces a field whose value is quoted, so location a.jar gives the value "a.jar". attribute
	 * passes its value through unquoted, which is how id references are written.
	 */
	private XmlElement stringAttribute(char[] name, String value) {
		StringBuilder valueBuilder = new StringBuilder();
		valueBuilder.append('"').append(value).append('"');
		return attribute(name, valueBuilder.toString());
	}

	private XmlElement attribute(char[] name, String stringID) {
		return XmlFactory.element(FIELD_TAG, new XmlAttribute[] {
				XmlFactory.attribute(NAME_ATTR, name),
				XmlFactory.attribute(VALUE_ATTR, stringID) });
	}

	private XmlElement longAttribute(char[] name, long l) {
		return XmlFactory.element(FIELD_TAG, new XmlAttribute[] {
				XmlFactory.attribute(NAME_ATTR, name),
				XmlFactory.attribute(VALUE_ATTR, l) });
	}

	/**
	 * Same field shape as attribute and longAttribute, here with an int value.
	 */
	private XmlElement intAttribute(char[] name, int i) {
		return XmlFactory.element(FIELD_TAG, new XmlAttribute[] {
				XmlFactory.attribute(BundleStorageWriter.NAME_ATTR,
				        name), XmlFactory.attribute(BundleStorageWriter.VALUE_ATTR, i) });
	}

	/**
	 * Creates an element named "class" with an id of classID plus "$C" plus the counter and a type
	 * holding the dotted class name. A loader attribute with the loader bundle's symbolic name is
	 * added only when a loader is given. The entry is recorded in keyTable so that later lookups
	 * of the same LoadedClass reuse it.
	 */
	private String addTypedObject(LoadedClass bundleActivator, BundleLoader bundleLoader, char[] classID) {
		// BundleActivator.class
		int lengthCount = bundleLoader == null ? 2 : 3;
		XmlAttribute[] classElements = new XmlAttribute[lengthCount];
		String stringID = new String(classID) + CLASS_SUFFIX
		        + (++objectCounter);
		classElements[0] = XmlFactory.attribute(ID_ATTR, stringID);
		classElements[1] = XmlFactory.attribute(TYPE_ATTR, bundleActivator
		        .getDottedName());
		if (bundleLoader != null) {
			classElements[2] = XmlFactory.attribute(LOADER_ATTR, bundleLoader.bundle
			        .getSymbolicName());
		}
		XmlElement result = XmlFactory.element(CLASS_ATTR, classElements);
		keyObjects.add(result);
		keyTable.put(bundleActivator, stringID);
		return stringID;
	}

	/**
	 * Finds the activator class through the bundle's loader and returns the id of its class entry,
	 * creating the entry on first use. The first bundle to name a class decides the id, so a later
	 * bundle with the same class gets that first bundle's id.
	 */
	private String resolveKeyName(BundleLoader bundleLoader, char[] className, char[] bundleID) {
		LoadedClass bundleActivator = bundleLoader.findType(className);
		String activatorKeyName = (String) keyTable.get(bundleActivator);
		if (activatorKeyName == null) {
			activatorKeyName = addTypedObject(bundleActivator, bundleLoader,
					bundleID);
		}
		return activatorKeyName;
	}
	
	/**
	 * Adds one dependency array for each bundle that has dependencies, under the id (bundle id
	 * plus "$D") that addBundle writes into dependingBundles. Bundles with null or empty
	 * dependencies get no array.
	 */
	public void addDependencyArrays() {
		Bundle[] delegates;
		String stringID;
		Bundle bundle;
		String dependenciesID;
		for (int i = 0; i < bundles.length; i++) {
			bundle = bundles[i];
			char[] bundleID = bundle.getInternedName();
			stringID = new String(bundleID);
			dependenciesID = stringID + DEPENDENCIES_SUFFIX;
			// Delegates array
			delegates = bundle.dependencies;
			if (delegates != null && delegates.length > 0)
				addDependencyArray(dependenciesID, delegates);			
		}
	}

	private final Bundle[] bundles;
	// Key table
	private final ObjectTable keyTable;
	private final ArrayList<XmlElement> keyObjects;
	private int objectCounter;

	private final ArrayList<XmlElement> dependencyArrays;
	private final ArrayList<XmlElement> versionObjects;
	/**
	 * The n-th entries of keyArrays and valueArrays come from the same bundle.
	 */
	private final ArrayList<XmlElement> keyArrays, valueArrays;
	// Bundle table
	private final XmlElement headerArray;
	private final XmlElement[] bundleObjects;
	private int bundleCount;

	public static final char[] IMMUTABLES_NAME = "immutables".toCharArray();
	public static final String BUNDLE_SUFFIX = "_$B";
	public static final String DEPENDENCIES_SUFFIX = "$D";
	public static final String VALUE_SUFFIX = "$V";	
	public static final String CLASS_SUFFIX = "$C";
	public static final String GENERIC_SUFFIX = "_$G";
	/**
	 * Id of the single version object shared by every bundle whose version is empty.
	 */
	public static final String EMPTY_VALUE_NAME = "_$VEmpty";
	public static final String HEADER_KEYS_SUFFIX = "$HK", HEADER_VALUES_SUFFIX = "$HV";
	public static final char[] OBJECT_TAG = "object".toCharArray();
	public static final char[] ARRAY_TAG = "array".toCharArray();
	public static final char[] ID_ATTR = "id".toCharArray();
	public static final char[] CLASS_ATTR = "class".toCharArray();
	public static final char[] FIELD_TAG = "field".toCharArray();
	public static final char[] NAME_ATTR = "name".toCharArray();
	public static final char[] VALUE_ATTR = "value".toCharArray();
	public static final char[] TYPE_ATTR = "type".toCharArray();
	public static final char[] LENGTH_ATTR = "length".toCharArray();
	public static final char[] LOADER_ATTR = "loader".toCharArray();
	public static final char[] BUNDLE_ID_ATTR = "id".toCharArray();
	public static final char[] LOCATION_ATTR = "location".toCharArray();
	public static final char[] VERSION_ATTR = "version".toCharArray();
	public static final char[] ACTIVATOR_ATTR = "activator".toCharArray();
	public static final char[] DISALLOW_UNINSTALL_ATTR = "disallowUninstall".toCharArray();
	public static final char[] LAST_MODIFIED_ATTR = "lastModifiedDate".toCharArray();
	public static final char[] START_LEVEL_ATTR = "startLevel".toCharArray();
	public static final char[] DEPENDING_BUNDLES_ATTR = "dependingBundles".toCharArray();
	public static final char[] MANIFEST_HEADER_KEYS_ATTR = "manifestHeaderKeys".toCharArray();
	public static final char[] MANIFEST_HEADER_VALUES_ATTR = "manifestHeaderValues".toCharArray();
	public static final char[] MAJOR_ATTR = "major".toCharArray();
	public static final char[] MINOR_ATTR = "minor".toCharArray();
	public static final char[] MICRO_ATTR = "micro".toCharArray();
	public static final char[] QUALIFIER_ATTR = "qualifier".toCharArray();
	public static final String BUNDLE_DATA_STORAGE_CLASS = "org.osgi.framework.BundleDataStorage";
	public static final String BUNDLE_DATA_STORAGE_PATH = "org/osgi/framework/BundleDataStorage";
	public static final String BUNDLE_DATA_STORAGE_ARRAY_CLASS = "org.osgi.framework.BundleDataStorage[]";
	public static final String STRING_ARRAY_CLASS = "java.lang.String[]";
	public static final String VERSION_CLASS = "org.osgi.framework.Version";
}
