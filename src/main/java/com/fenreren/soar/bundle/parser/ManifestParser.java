/*
 * Reads a bundle manifest XML file into Bundle objects and appends them to the public bundles
 * list. The DOM parser is set not to resolve external entities. Each bundle element supplies its
 * location, jar, classpath, optional activator, version, required types, immutables and resources,
 * plus its export and import package entries and its header pairs. Package and activator names are
 * turned into interned '/' paths through the shared symbol table. A missing file, bad XML, a read
 * failure or a bad version or spec is reported to the ErrorReporter, and parse then returns false;
 * parser setup failures are thrown instead.
 */
package com.fenreren.soar.bundle.parser;

import com.common.util.CharPool;
import com.fenreren.soar.bundle.error.ErrorMessages;
import com.fenreren.soar.bundle.error.SpecFormatException;
import com.fenreren.soar.bundle.error.VersionFormatException;
import com.fenreren.soar.bundle.model.Bundle;
import com.fenreren.soar.bundle.model.Export;
import com.fenreren.soar.bundle.model.Import;
import com.fenreren.soar.bundle.model.PackageSpec;
import com.fenreren.soar.bundle.model.Version;
import com.fenreren.soar.error.ClassFormatErrors;
import com.fenreren.soar.error.NumericError;

import ist.generic.error.ErrorReporter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class parses a bundle manifest XML file.<br/>
 * Once parsed, the manifest description is converted to
 * {@link Bundle} structures.
 * 
 */
public class ManifestParser implements ManifestTags {
 /**
  * List of bundle in the parsed manifest file.
  */
 public ArrayList<Bundle> bundles;

 /**
  * Receives every problem that parse reports before it returns false.
  */
 private ErrorReporter errors;
 
 /**
  * Interns resource paths so that equal names share one array, which lets Bundle compare package
  * names by identity.
  */
 private CharPool symbolTable;
 
 /**
  * Currently parsed file
  */
 private String currentPath;

	
 /**
  * The bundles list is created only here, so repeated parse calls keep appending to it.
  */
 public ManifestParser(CharPool symbolTable, ErrorReporter errors) {
		this.errors = errors;
		this.bundles = new ArrayList<Bundle>();
  this.symbolTable = symbolTable;
	}
	

 /**
  * Returns true once every bundle element has been converted. Bundles added before a failure stay
  * in the list.
  */
 public boolean parse(String filePath) {

		// file to parse
  File file = new File(filePath);
  if (!file.exists()) {
   this.errors.report(new ClassFormatErrors()
     .fileNotFound(filePath, false));
   return false;
  }

		// remember the parsed file
		this.currentPath = filePath;
		
		
		//Get Document Builder
		DocumentBuilderFactory factory = null;
		try {
			factory = DocumentBuilderFactory.newInstance();
		} catch (FactoryConfigurationError e) {
			System.err.println(e.getMessage());
			// A factory setup failure is not reported; it surfaces as a thrown NumericError rather
			// than a false return.
			throw new NumericError().withNumber(60);
		}
		
		DocumentBuilder builder = null;
		try {
			// external entities are not resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			 builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new NumericError().withNumber(60);
		}
		
		//Parse the content to Document object
		Document doc = null;
		try {
			doc = builder.parse(file);
		} catch (SAXException e) {
   this.errors
     .report(new ErrorMessages().invalidXml(filePath, true));
   return false;
		} catch (IOException e) {
   this.errors.report(new ClassFormatErrors().readError(filePath, true));
   return false;
		}
		
		// Parse bundle tags
  NodeList bundleNodes = doc.getElementsByTagName(TAG_BUNDLE);
		
		int l = bundleNodes.getLength();
		Node n = null;
		// Elements are walked from last to first, so a manifest listing bundle A and then bundle B
		// gives the list [B, A].
		while (--l >= 0)
		{
			// Get node
			n = bundleNodes.item(l);
			
			// Get bundle jar
  NamedNodeMap bundleAttributes = n.getAttributes();
  // location, bundleJar and classpath are required: getNamedItem returns null for an absent
  // attribute, and getNodeValue on it throws NullPointerException.
  String bundleLocation = bundleAttributes.getNamedItem(TAG_LOCATION)
    .getNodeValue();
  String bundleJar = bundleAttributes.getNamedItem(TAG_BUNDLE_JAR)
    .getNodeValue();
			

			// Splitting on the platform path separator, "a.jar:b.jar" on Unix gives two entries,
			// which Bundle.getClasspath joins again.
			String bundleClasspath = bundleAttributes.getNamedItem(TAG_CLASSPATH).getNodeValue();
			
			// Build bundle
			Bundle bundle = new Bundle(bundleLocation, bundleClasspath.split(File.pathSeparator), bundleJar);
			// The bundle is added before its version and packages are parsed, so a later failure
			// leaves a partly filled bundle in the list.
			this.bundles.add(bundle);
			
			// Searching activator of the bundle
			Node activator = bundleAttributes.getNamedItem(TAG_ACTIVATOR);
			if (activator != null)
			{
    // A class name such as "com.x.Act" is stored as the interned path "com/x/Act".
    bundle.activator = toResourcePath(activator.getNodeValue());
			}
			
			// versions
			Node versionNode = bundleAttributes.getNamedItem(TAG_VERSION);
			if (versionNode != null)
			{
				String vstr = versionNode.getNodeValue();
				try {
					bundle.version = Version.parse(vstr);
				} catch (VersionFormatException e) {
      this.errors.report(new ErrorMessages()
        .invalidVersion(filePath, e.getMessage(), true));
      return false;
				}
			}
			else
			{
				// A missing version becomes 0.0.0 with no qualifier rather than null.
				bundle.version = Version.empty();
			}
			
			// Optional required types
			Node requiredTypesNode = bundleAttributes.getNamedItem(ATTR_REQUIRED_TYPES);
			if (requiredTypesNode != null)
			{
				bundle.requiredTypes = requiredTypesNode.getNodeValue();
			}
			
			// Optional immutables
			Node immutablesNode = bundleAttributes.getNamedItem(ATTR_IMMUTABLES);
			if (immutablesNode != null)
			{
				bundle.immutables = immutablesNode.getNodeValue();
			}
			
			// Optional resources
			Node resourcesNode = bundleAttributes.getNamedItem(ATTR_RESOURCES);
			if (resourcesNode != null)
			{
				bundle.resources = resourcesNode.getNodeValue();
			}
			
			// Parse exports and imports
			NodeList exportNodes = ((Element)n).getElementsByTagName(TAG_EXPORTS);
			NodeList importNodes = ((Element)n).getElementsByTagName(TAG_IMPORTS);
			try {
				// Each call replaces the bundle's whole exports or imports array, so several
				// containers are merged into one array.
				this.parsePackages(exportNodes, bundle, false);
				this.parsePackages(importNodes, bundle, true);
			} catch (SpecFormatException e) {
     this.errors.report(new ErrorMessages().invalidSpec(filePath,
       e.getMessage(), true));
     return false;
			} catch (VersionFormatException e) {
     this.errors.report(new ErrorMessages().invalidVersion(filePath,
       e.getMessage(), true));
     return false;
   }
			
			// Read headers
			NodeList headersNodes = ((Element)n).getElementsByTagName(TAG_HEADERS);
			this.parseHeaders(headersNodes, bundle);
		}
		
		return true;
	}
	
	
 /**
  * Replaces every '.' with '/' and interns the result, so the same class name always yields the
  * same array.
  */
 private char[] toResourcePath(String clazzName) {

	 // Transform to resource path
	 char[] clazzRpName = clazzName.toCharArray();
	 int len = clazzRpName.length;
	 while (--len >= 0) {
	  if (clazzRpName[len] != '.') continue;
	  clazzRpName[len] = '/';
	 }

	 return this.symbolTable.intern(clazzRpName, 0, clazzRpName.length);


	}
	
	
 /**
  * Gathers package entries from all the given container elements into one list, in reverse
  * document order. Exports are created invalid and imports valid by their constructors.
  */
 private void parsePackages(NodeList nodes, Bundle bundle, boolean imports)
   throws SpecFormatException, VersionFormatException {

		// exports / imports
		ArrayList<PackageSpec> lpkg = new ArrayList<PackageSpec>();
		
		int nbNodes = nodes.getLength();
		while (--nbNodes >= 0)
		{
			NodeList children = ((Element)nodes.item(nbNodes)).getElementsByTagName(TAG_PACKAGE);
			int l = children.getLength();
			
			while (--l >= 0)
			{

				PackageSpec pkg = null;
				
				NamedNodeMap attributes = children.item(l).getAttributes();
				
				Node name = attributes.getNamedItem(ATTR_NAME);
				// A package element without a name attribute is skipped and nothing is reported.
				if (name == null) continue;
				
				char[] packageName = this.toResourcePath(name.getNodeValue());
				
				// Searching version of package
				Version v = null;
				Node version = attributes.getNamedItem(ATTR_VERSION);
				if (version != null)
				{
					// A malformed version propagates as VersionFormatException, which parse
					// reports as an invalid version.
					v = Version.parse(version.getNodeValue());
				}
				else
				{
					v = Version.empty();
				}
				
				if (imports)
				{
					pkg = new Import(packageName, bundle, v);
				}
				else
				{
					pkg = new Export(packageName, bundle, v);
				}
				
				lpkg.add(pkg);
			}

		}
			
		// Export it to Bundle
		if (imports)
		{
			// With no package elements this stores a zero-length array, never null.
			Import[] imp = new Import[lpkg.size()];
			lpkg.toArray(imp);
			bundle.imports = imp;
		}
		else
		{
			Export[] exp = new Export[lpkg.size()];
			lpkg.toArray(exp);
			bundle.exports = exp;
		}
	}

	/**
	 * Merges the key and value attributes of every header element under any headers element into
	 * one table. Because iteration runs backwards, the first occurrence of a duplicate key wins:
	 * "a"="1" followed by "a"="2" leaves "1".
	 */
	private void parseHeaders(NodeList nodes, Bundle bundle) {
		
		Hashtable<String, String> hmHeaders = new Hashtable<String, String>();

		int nbNodes = nodes.getLength();
		while(--nbNodes >= 0)
		{
			NodeList nlHeaders = ((Element) nodes.item(nbNodes)).getElementsByTagName(TAG_HEADER);
			int nbHeaders = nlHeaders.getLength();
			while (--nbHeaders >= 0)
			{
				Element eHeader = (Element) nlHeaders.item(nbHeaders);
    NamedNodeMap attributes = eHeader.getAttributes();
    Node key = attributes.getNamedItem(ATTR_KEY);
    Node value = attributes.getNamedItem(ATTR_VALUE);

				// A header lacking key or value gives a null node, so getTextContent throws;
				// Hashtable also rejects null keys and values.
				hmHeaders.put(key.getTextContent(), value.getTextContent());
			}
			
		}
		
		// headers is always set, to an empty table when no header elements exist.
		bundle.headers = hmHeaders;
	}
}
