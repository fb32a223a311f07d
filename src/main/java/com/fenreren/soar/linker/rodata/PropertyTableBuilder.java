package com.fenreren.soar.linker.rodata;

import com.base.util.ObjectTable;
import com.fenreren.soar.analysis.AnalysisContext;
import com.fenreren.soar.engine.AbstractEngine;
import com.fenreren.soar.engine.layout.ClassLayoutBuilder;
import com.fenreren.soar.engine.ResourceHandle;
import com.fenreren.soar.linker.rodata.refs.KindRef;
import com.fenreren.soar.linker.emit.ClassEmitter;
import com.fenreren.soar.classfile.ArrayClassInfo;
import com.fenreren.soar.classfile.Attribute;
import com.fenreren.soar.classfile.ClassPool;
import com.fenreren.soar.classfile.NamedSymbol;
import com.fenreren.soar.error.ClassFormatErrors;
import com.fenreren.soar.error.NumericError;
import com.fenreren.soar.code.DescriptorSource;
import com.fenreren.soar.tools.JavaProperty;

import ist.code.labels.Label;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Collects the application's system properties.
 */
public class PropertyTableBuilder implements RodataSource, DescriptorSource {
	
// ----------------------------------------------------  Fields
	
	public AnalysisContext context;
	public ClassLayoutBuilder writer;
	public AbstractEngine engine;
	public ObjectTable table;
	public Object[] keys;
	public int dataSize;
	public ClassEmitter emitter;
	
	ClassPool symbols;
	
// -----------------------------------------------  Fields/Internal
	
	public static final String SYSTEM_PROPERTIES_SUFFIX = ".system.properties";
	public static final String PROPERTIES_DIR = "properties/";
	public static final String VENDOR_KEY = "java.vendor";
	public static final String VENDOR_VALUE = "Acme";
	public static final String VENDOR_URL_KEY = "java.vendor.url";
	public static final String VENDOR_URL_VALUE = "www.acme.example";
	
	public static final String LIST_SEPARATOR = ",";
	
// ---------------------------------------------------  Constructor
	
	public PropertyTableBuilder(AnalysisContext context ,AbstractEngine engine){
		this.context    = context;
		this.engine     = engine;
		writer          = engine.layoutBuilder;
		emitter         = engine.emitter;
	}
	
	public PropertyTableBuilder(AnalysisContext context){
		this.context = context;
	}
	
// ------------------------------------------------------  Methods

	/**{@inheritDoc}*/
	@Override
	public void stop() {
		// Builds the table before taking its keys, so keys and the table always describe the
		// same key set; reset and update rely on keys, so stop must run first.
		loadProperties();
		keys = table.keys();
		// Marks every key and its value as referenced.
		for (int i = keys.length; --i >= 0;) {
			NamedSymbol key = (NamedSymbol) keys[i];
			NamedSymbol val = (NamedSymbol) table.get(key);
			key.referenced = true;
			val.referenced = true;
			// Selected, so the constant pool gives them a position in the strings section.
			key.visited = true;
			val.visited = true;
		}
		// The kind of both tables, registered before the layout of the types is made.
		writer.register(Attribute.objectArrayClass);
		context.getInformationWriter().writeProperties(table, keys);
	}
	
	/**
	 * Builds the table from the predefined properties, the system properties
	 * files and the properties of the options.
	 */
	public void loadProperties(){
		// A fresh table on every call; entries from an earlier load are dropped.
		table = new ObjectTable();
		symbols = context.classPool;
		
		// Predefined.
		putEntry(VENDOR_KEY, VENDOR_VALUE);
		putEntry(VENDOR_URL_KEY, VENDOR_URL_VALUE);
		
		// Arbitrary - loaded from .system.properties files
		String path = PROPERTIES_DIR;
		Attribute[] attributes = context.attributes;
		// Every attribute is scanned; a null listing means the attribute has nothing under the
		// properties directory and is skipped.
		for (int i = attributes.length; --i >= 0;) {
			String[] files = attributes[i].listClassesInPackage(path);
			if (files != null) {
				for (int j = files.length; --j >= 0;) {
					String file = files[j];
					if (file.endsWith(SYSTEM_PROPERTIES_SUFFIX)) {
						loadPropertyFile(attributes[i], file);
					}
				}
			}
		}
		// Option properties are applied last with override set, so they replace any value read
		// from a file.
		for (JavaProperty javaProp : context.options.properties) {
			putProperty(javaProp.name, javaProp.value, true);
		}
	}
	
// ------------------------------------------------  Reading/Internal
	
	/**
	 * Reads one properties file through the loader that listed it.
	 */
	public void loadPropertyFile(Attribute loader, String location) {
		byte[] data = loader.getClassBytes(location.toCharArray());
		// A listed file that cannot be read stops the build: the error is thrown, and the start
		// reports it.
		if(data == null){ throw new ClassFormatErrors().readError(location, true); }

		ByteArrayInputStream propsFile = new ByteArrayInputStream(data);

		try {
			Properties props = new Properties();
			props.load(propsFile);

			for (Enumeration keys = props.keys(); keys.hasMoreElements();) {
				String key = (String) keys.nextElement();
				String val = props.getProperty(key);
				// File entries never override: a key already present from any earlier file is
				// reported as a duplicate and the first value kept.
				putProperty(key, val, false);
			}

		} catch (FileNotFoundException e1) {
			// ignore
		} catch (IOException | IllegalArgumentException e2) {
			// a malformed file (a bad unicode escape) is a read error too
			context.reporter.report(new ClassFormatErrors().readError(location, true));
		} finally {
			if (propsFile != null) {
				try {
					propsFile.close();
				} catch (IOException e3) { /* ignore */
				}
			}
		}
	}

	/**
	 * Adds an entry without the predefined-key guard or duplicate check of putProperty; used only
	 * for the predefined properties.
	 */
	private void putEntry(String name, String value) {		
		// Retrieving the key and value entries of the option.
		char[] nameChars = name.toCharArray();
		char[] nameEntry = context.getSymbolTable().intern(nameChars, 0, nameChars.length);
		NamedSymbol key = symbols
				.intern(nameEntry);
		
		char[] valueChars = value.toCharArray();
		char[] valueEntry = context.getSymbolTable().intern(valueChars, 0, valueChars.length);
		NamedSymbol val = symbols
				.intern(valueEntry);
		
		// Updating the table.
		table.put(key, val);
	}

	private void putProperty(String name, String value, boolean override) {
		
		// Do not override predefined props.
		if(name.equals(VENDOR_KEY) || name.equals(VENDOR_URL_KEY))
			return;
		
		char[] key1 = name.toCharArray();
		char[] keyEntry = context.getSymbolTable().intern(key1, 0, key1.length);
		// Reuses the table's existing key symbol when the interned name matches, so the duplicate
		// lookup below finds it.
		NamedSymbol key = findEntry(keyEntry); 
		if(key == null){				
			key = symbols.intern(keyEntry);
		}
		
		char[] v1 = value.toCharArray();	
		char[] valueEntry = context.getSymbolTable().intern(v1, 0, v1.length);
		NamedSymbol val = symbols.intern(valueEntry);
		
		// Options replace silently; only file-loaded entries are checked for duplicates.
		if(override){ // Overriding (properties of the options, not loaded from files).
			table.put(key, val);
		}else{
			// Retrieving potential duplicated options.	
			Object previous = table.get(key);
			if(previous != null){
				// Duplicated entry: report it.
					context.reporter.report(new ClassFormatErrors().duplicateProperty(key.name));
				}
			else
				table.put(key, val);
			}
		}
	
	/**
	 * Looks up a key of the table by identity of its interned name.
	 */
	public NamedSymbol findEntry(char[] key){
		// Linear scan over all keys; comparison is by reference, which works because names are
		// interned before the lookup.
		Object[] entry = table.keys();
		for(int i = entry.length; --i >= 0;){
			NamedSymbol entryKey = (NamedSymbol) entry[i];
			if(entryKey.name == key)
				return entryKey;
		}
		return null;
	}
	 
	/**{@inheritDoc}*/
	@Override
	public void reset() {
		engine.emitter.reservePropertyTables();
		// array header + one reference per key
		dataSize = 8 + keys.length * 4;
	}

	/**
	 * Writes the table of keys and the table of mapped values, each with its label.
	 */
	@Override
	public void update() {
		// Both tables share dataSize because they have one slot per key.
		ResourceHandle handleP = new ResourceHandle(0, dataSize, context.getByteOrder(), true);
		writeKeyRefs(handleP);
		Label label = emitter.createLabel(ClassEmitter.PROPERTIES_SECTION, 0, 4, handleP.buffer);
		emitter.setLabel(label, emitter.propertyKeys);
		
		ResourceHandle handleM = new ResourceHandle(0, dataSize, context.getByteOrder(), true);
		// Walks keys in the same order as writeKeyRefs, so slot i of the values table holds
		// the value of the key in slot i.
		writeMappedRefs(handleM);
		Label mappedLabel = emitter.createLabel(ClassEmitter.PROPERTIES_SECTION, 0, 4, handleM.buffer);
		emitter.setLabel(mappedLabel, emitter.propertyValues);
	}

	public void writeKeyRefs(ResourceHandle rodataHandle) {
		
		int workingSize = 0;
		ArrayClassInfo objArray = Attribute.objectArrayClass;
		int elementsNum = keys.length;
		
		engine.emit(new KindRef(objArray), elementsNum, rodataHandle, workingSize);
		// array header
		workingSize += 8;

		for (int i = elementsNum; --i >= 0;) {
			NamedSymbol ns = (NamedSymbol) keys[i];
			// A symbol with no assigned position cannot be referenced; the build stops with error
			// number 36.
			if (ns.position == -1)
				throw new NumericError().withNumber(36);
			
			// Each slot gets the symbol position and a relocation at the same offset.
			rodataHandle.writeInt(workingSize, ns.position);
			emitter.addRelocation(workingSize, emitter.symbolRelocation);
			workingSize += 4;
		}
	}

	public void writeMappedRefs(ResourceHandle rodataHandle) {
		
		ArrayClassInfo objArray = Attribute.objectArrayClass;
		int workingSize = 0;
		int elementsNum = keys.length;
		engine.emit(new KindRef(objArray), elementsNum, rodataHandle, workingSize);

		// array header
		workingSize += 8;
		
		// values mapped by the keys
		for (int i = elementsNum; --i >= 0;) {
			Object val = table.get(keys[i]);
			NamedSymbol ns = (NamedSymbol) val;
			if (ns.position == -1)
				throw new NumericError().withNumber(36);
			
			rodataHandle.writeInt(workingSize, ns.position);
			emitter.addRelocation(workingSize, emitter.symbolRelocation);
			workingSize += 4;
		}
	}

	public char[][] splitPackagePrefixes(char[] propertyName) {
		char[] value;
		// Interned first, since findEntry matches by identity only.
		char[] key = context.getSymbolTable().intern(propertyName, 0, propertyName.length);
		
		NamedSymbol keySymbol = findEntry(key); // key 
		
		if(keySymbol == null)
			return new char[0][];
		else{
			NamedSymbol valueSymbol = (NamedSymbol) table.get(keySymbol);
			value = valueSymbol.name;
		}
		

		final String [] pkgPrefixes = new String(value).split(LIST_SEPARATOR);
		final char[][] charPkgPrefixes = new char[pkgPrefixes.length][];
		for (int i = 0; i < pkgPrefixes.length; i++) {
			final String prefix = pkgPrefixes[i].replace('.', '/');
			final int lastLen = prefix.length() - 1;
			// An empty item, as from a leading comma or an empty value, becomes "/", which names
			// no package.
			final char lastChar = lastLen < 0 ? 0 : prefix.charAt(lastLen);

			if ((lastChar != '/') && (lastChar != '*'))
				charPkgPrefixes[i] = (prefix + '/').toCharArray();
			else
				charPkgPrefixes[i] = prefix.toCharArray();
		}
		return charPkgPrefixes;
	}
	
	@Override
	public ObjectTable getTable(){ return table; }
	
	@Override
	public Object[] getKeys(){ return keys; }

}
