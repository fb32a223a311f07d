package com.fenreren.soar.bundle.parser;

/**
 * Set of known tags and attributes in XML manifest.
 * 
 * 
 */
public interface ManifestTags {

 /** <code>bundle</code> XML tag **/
 String TAG_BUNDLE = "bundle";
 /** <code>activator</code> XML attribute **/
 String TAG_ACTIVATOR = "activator";
 /** <code>classpath</code> XML attribute **/
 String TAG_CLASSPATH = "classpath";
 /** <code>location</code> XML attribute **/
 String TAG_LOCATION = "location";
 /** <code>bundleJar</code> XML attribute **/
 String TAG_BUNDLE_JAR = "bundleJar";
 /** <code>version</code> XML attribute **/
 String TAG_VERSION = "version";
 /** <code>exports</code> XML tag **/
 String TAG_EXPORTS = "exports";

 /** <code>imports</code> XML tag **/
 String TAG_IMPORTS = "imports";

 /** <code>package</code> XML tag **/
 String TAG_PACKAGE = "package";

 /** <code>headers</code> XML tag **/
 String TAG_HEADERS = "headers";

 /** <code>header</code> XML tag **/
 String TAG_HEADER = "header";

 /** <code>key</code> XML attribute **/
 String ATTR_KEY = "key";

 /** <code>value</code> XML attribute **/
 String ATTR_VALUE = "value";

 /** <code>name</code> XML attribute **/
 String ATTR_NAME = "name";

 /** <code>version</code> XML attribute **/
 String ATTR_VERSION = "version";

 /** <code>requiredTypes</code> XML attribute **/
 String ATTR_REQUIRED_TYPES = "requiredTypes";

 /** <code>immutables</code> XML attribute **/
 String ATTR_IMMUTABLES = "immutables";

 /** <code>resources</code> XML attribute **/
 String ATTR_RESOURCES = "resources";

}
