package com.fenreren.xml.parser.dom.data;

import com.fenreren.xml.location.Locator;

/**
 * The user data that XmlParser attaches to each element and attribute of the documents it builds.
 */
public class LocatorData {

	public final Locator locator;

	public LocatorData(Locator locator) {
		// XmlParser gives an element and its attributes the same instance, so all of them report
		// the same place.
		this.locator = locator;
	}
}
