package com.fenreren.tools.xml.parser;

import com.fenreren.xml.location.Locator;
import com.fenreren.xml.parser.dom.data.LocatorData;

import ist.generic.error.ErrorReporter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses XML files into DOM documents, validating them against a W3C XML Schema grammar. Each
 * element and attribute gets, as user data under the locator key, a LocatorData telling where its
 * element starts in the file.
 */
public class XmlParser {

	public final String grammarName;
	public final String locatorKey;
	/** Given by the owner; every problem ends the parse with an exception, so it gets none. */
	public final ErrorReporter reporter;
	private final Schema schema;

	/**
	 * @param grammarName the name of the grammar, for messages
	 * @param grammar the XML Schema text; the caller closes it
	 * @throws IOException when the grammar cannot be read or is not a valid schema
	 */
	public XmlParser(String grammarName, InputStream grammar, String locatorKey, ErrorReporter reporter) throws IOException {
		this.grammarName = grammarName;
		this.locatorKey = locatorKey;
		this.reporter = reporter;
		try {
			SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			// The grammar is compiled once here and reused by every call to parse.
			schema = factory.newSchema(new StreamSource(grammar, grammarName));
		} catch (SAXException e) {
			// Wrapped as an IOException, so callers handle a bad grammar in the same way as an
			// unreadable one.
			throw new IOException(grammarName + ": " + e.getMessage(), e);
		}
	}

	/**
	 * @param location the file name, given to the locators and messages
	 * @throws XmlParseException when the text is not well formed or not valid
	 * @throws IOException when it cannot be read
	 */
	public Document parse(String location, InputStream in) throws IOException {
		Builder builder;
		try {
			// The DOM is built from SAX events rather than by the DocumentBuilder, because only
			// SAX gives the line and column that each element records.
			builder = new Builder(DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument(), location);
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Validating against a W3C XML Schema needs namespace-aware parsing.
			factory.setNamespaceAware(true);
			factory.setSchema(schema);
			// the files name no external entity or grammar: none is fetched
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();
			InputSource source = new InputSource(in);
			// The system id lets relative references resolve against location, and it names the
			// file in the parser's exceptions.
			source.setSystemId(location);
			parser.parse(source, builder);
		} catch (SAXParseException e) {
			// The parser gives -1 for a line or column that it cannot tell.
			throw new XmlParseException(location, e.getLineNumber(), e.getColumnNumber(), e.getMessage());
		} catch (SAXException e) {
			// An error without a position: -1 makes describe() print only the file.
			throw new XmlParseException(location, -1, -1, e.getMessage());
		} catch (ParserConfigurationException e) {
			throw new IOException(e.getMessage(), e);
		}
		return builder.document;
	}

	/** Builds the document from the parser's events; validation errors end the parse. */
	private class Builder extends DefaultHandler {

		final Document document;
		final String location;
		/**
		 * The document stays at the bottom of the stack, so peek() has a node to return for every
		 * event.
		 */
		final ArrayDeque<Node> open = new ArrayDeque<Node>();
		/**
		 * Null when the parser gives no locator; every position is then -1.
		 */
		org.xml.sax.Locator position;

		Builder(Document document, String location) {
			this.document = document;
			this.location = location;
			open.push(document);
		}

		@Override
		public void setDocumentLocator(org.xml.sax.Locator locator) {
			position = locator;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			Element element = document.createElement(qName);
			// the parser tells where the start tag ends, which is the element's place here
			LocatorData data = new LocatorData(new Locator(position == null ? -1 : position.getLineNumber(),
					position == null ? -1 : position.getColumnNumber(), -1, location));
			element.setUserData(locatorKey, data, null);
			for (int i = 0, n = attributes.getLength(); i < n; i++) {
				// The attribute is set by its qualified name with no namespace, so a prefix stays
				// part of the name.
				element.setAttribute(attributes.getQName(i), attributes.getValue(i));
				// Each attribute shares the element's data, so a message about it points at the
				// start tag.
				element.getAttributeNode(attributes.getQName(i)).setUserData(locatorKey, data, null);
			}
			// The element is appended before it is pushed, so its parent is the node that was open
			// at its start tag.
			open.peek().appendChild(element);
			open.push(element);
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			// The parser reports only end tags that match, so this pops the element that its start
			// tag pushed.
			open.pop();
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			// Text outside the root element is dropped, since a DOM Document cannot hold text
			// nodes.
			if (open.peek() != document) {
				// The parser may split one run of text into several calls; each call becomes a
				// separate text node.
				open.peek().appendChild(document.createTextNode(new String(ch, start, length)));
			}
		}

		@Override
		public void error(SAXParseException e) throws SAXException {
			// DefaultHandler ignores validation errors, so without this an invalid file would
			// parse without failing.
			throw e;
		}
	}
}
