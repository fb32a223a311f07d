/*
 * Loads an XML file or stream and turns it into a value of type T. One parser is built in the
 * constructor from a grammar resource that the subclass names, and every later load reuses it.
 * loadFile opens the file and passes it to loadStream, which parses it and hands the document to
 * the subclass's buildFromDocument. Open, read and parse failures are reported to the context's
 * reporter and give null instead of an exception.
 */
package com.fenreren.soar.classfile;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Document;

import com.common.util.CharPool;
import com.fenreren.soar.analysis.AnalysisContext;
import com.fenreren.soar.error.ClassFormatErrors;
import com.fenreren.soar.error.NumericError;
import com.fenreren.tools.xml.parser.XmlParseException;
import com.fenreren.tools.xml.parser.XmlParser;

import ist.generic.error.ErrorReporter;

public abstract class DocumentLoader <T> {

	protected static final String LOCATOR = "locator";

	protected AnalysisContext context;

	protected CharPool symbolTable;

	protected ErrorReporter errors;

	protected XmlParser parser;

	public DocumentLoader(final AnalysisContext context) {
		this.context = context;
		this.symbolTable = context.getSymbolTable();
		this.errors = context.reporter;
		// createParser runs inside the constructor. A subclass's getResourceName must not depend
		// on that subclass's own instance fields, because they are not yet set at that point.
		this.parser = createParser();
	}

	protected abstract String getResourceName();

	protected abstract T buildFromDocument(String location, Document document);

	protected XmlParser createParser() {
		final String resName = getResourceName(); 
		// getClass() makes a relative resource name resolve against the concrete subclass's
		// package.
		final InputStream str = getClass().getResourceAsStream(resName);
		if (str == null) {
			throw new NumericError().withNumber(80);
		}
		try {
			return new XmlParser(resName, str, LOCATOR, this.errors);
		} catch (final IOException io) {
			throw new NumericError().withNumber(68);
		} finally {
			try {
				str.close();
			} catch (final IOException x) {
				// ignore
			}
		}
	}

	public T loadFile(final String filePath) {
		InputStream resStr = null;
		try {
			resStr = new FileInputStream(filePath);
		} catch (final FileNotFoundException x) {
			this.errors
					.report(new ClassFormatErrors().fileNotFound(filePath, true));
			return null;
		}
		try {
			// The file stream is closed here after loadStream returns or throws.
			return loadStream(filePath, resStr);
		} finally {
			try {
				resStr.close();
			} catch (final Exception x) {
				// ignore
			}
		}
	}

	public T loadStream(final String location, final InputStream resStr) {
		Document doc;
		try {
			doc = this.parser.parse(location, resStr);
		} catch (final XmlParseException invalid) {
			// not well formed, or not valid against the grammar
			this.errors.report(new ClassFormatErrors().invalidXml(invalid.describe()));
			return null;
		} catch (final IOException io) {
			this.errors.report(new ClassFormatErrors()
					.readError(location, false));
			return null;
		}
		return buildFromDocument(location, doc);
	}

}
