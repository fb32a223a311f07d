package com.fenreren.soar.bundle.model;

import com.fenreren.soar.BuildConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * Representation of a bundle declared in the manifest, with its
 * {@link Export} and {@link Import} entries.
 */
public class Bundle {
	
	/** Required flag for exported/declared packages. */
	public static final int REQUIRED_FLAG = 0x01;
	
	/** Optional flag for exported/declared packages. */
	public static final int OPTIONAL_FLAG = 0x02;
	
	/** Default flag for exported/declared packages. */
	public static final int DEFAULT_FLAG = REQUIRED_FLAG;

 /** Location of this bundle. */
	public String location;
	
	/** Classpath entries of this bundle. */
	public String[]	classpath;
	
	/** Jar file holding this bundle. */
	public String bundleJar;
	
	/** Interned resource path of the bundle activator, if any. */
	public char[]	activator;
	
	/** Start level of this bundle; 0 means not set. */
	public int startLevel;
		
	/** Required types declared in the manifest. */
	public String requiredTypes;
	
	/** Immutables declared in the manifest. */
	public String immutables;
	
	/** Resources declared in the manifest. */
	public String resources;
	
	/** List of exported packages. */
	public Export[] exports;
	
	/**
	 * List of imported packages. 
	 */
	public Import[] imports;
	
	/** Version of this bundle. */
	public Version version;
	
	/** 
	 * Bundles importing valid exports of this bundle.<br/>
	 * This array is set by {@link #computeDependencies} method
	 */
	public Bundle[] dependencies;
	
	/** Headers declared in the manifest. */
	public Hashtable headers;
	
	/** Flag on the validity of this <code>{@link Bundle}</code> */
	private boolean	invalidated;
	
	/** 
	 * Index of this bundle.<br/> 
	 * This field is set by {@link #initInternedName} method.
	 */
	public int index = -1;
	/**
	 * Holds the unresolved-import count after countStaleImports, -1 after a reset, and drops on
	 * each releaseRef.
	 */
	private int	refCount;
	
	/** 
	 * Unique name of this bundle.<br/> 
	 * This field is set by {@link #initInternedName} method.
	 */
	private char[]	internedName;
	
	
	
	
 public Bundle(String location, String[] classpath, String bundleJar) {
		this.location = location;
		this.classpath = classpath;
		this.bundleJar = bundleJar;
		
		this.exports = new Export[0];
		this.imports = new Import[0];
	}
	
	public boolean isValid() {
	 return !this.invalidated;
	}
	
	public void  invalidate() {
	 this.invalidated = true;
	}

 /**
  * Scans exports from last to first and returns the first that matches name and version, or null.
  */
 public PackageSpec findExport(PackageSpec spec) {
	 PackageSpec candidate = null;

	 int len = this.exports.length;
	 while (--len >= 0)
	 {
	  Export e = this.exports[len];
	  if (!e.matches(spec)) continue;
	  candidate = e;
	  break;
	 }

	 return candidate;
	}

 /**
  * Searches imports, by interned-name identity, returning null if none.
  */
 public PackageSpec findImportByName(char[] name) {
	 PackageSpec candidate = null;

	 int len = this.imports.length;
	 while (--len >= 0)
	 {
	  PackageSpec im = this.imports[len];
	  // Identity comparison relies on both names coming from the same symbol table.
	  if (im.name != name) continue;
	  candidate = im;
	  break;
	 }

	 return candidate;
	}

 /**
  * Adds each export not already imported as a self-import; an existing import of the same package
  * is raised to the export's version if lower.
  */
 public void resolveDependencies() {

	 int count = 0;

	 //
	 // count exports which are not already imported
	 //
	 Export[] staticExports = this.exports;
	 int len = staticExports.length;
	 while (--len >= 0) {

	  // Already imported ?
	  if (null != findImportByName(staticExports[len].name)) continue;

	  // if not, count as a new import
	  count += 1;
	 }

	 final int importsLength = this.imports.length;
	 // The first pass counted exactly the missing imports, so this array is filled without gaps.
	 Import[] newImportTab = new Import[importsLength + count];
	 System.arraycopy(this.imports, 0, newImportTab, 0, importsLength);
	 int importsIndex = importsLength;
	 len = staticExports.length;
	 while (--len >= 0) {
	  Export export = staticExports[len];
	  PackageSpec importSpec = findImportByName(export.name);

	  // Is this package already imported ?
	  if (importSpec == null) {
	   // Add the export as a new import
	   Import i = new Import(export);
	   newImportTab[importsIndex++] = i;
	  } else {
	   // if this export is greater than the import, raise the import version
	   if (export.version.isGreaterThan(importSpec.version))
	    importSpec.version = export.version;
	  }
	 }

	 // Existing imports keep their positions; new ones follow at the end.
	 this.imports = newImportTab;
	}
	
	public void countStaleImports() {
	 int sc = 0;
	 
	 int len = this.imports.length;
	 while (--len >= 0)
	 {
	  // isResolved needs exporter set on every import, otherwise this throws NullPointerException.
	  if (!this.imports[len].isResolved()) sc++;
	 }
	 
	 this.refCount = sc;
	}

		
	public void resetRefCount() {
	 this.refCount = -1;
	}

	public void releaseRef() {
	 this.refCount -= 1;
	}

			
	public int getRefCount() {
	 return this.refCount;
	}
	
	/**
	 * reason is not used; each bundle importing one of our exports loses one reference.
	 */
	public void  resetImports(int reason) {
	 this.refCount = -1;
	 
  int len = this.exports.length;
  while (--len >= 0)
  {
   Export export = this.exports[len];
   ArrayList al = export.importers;
   int count = al.size();
   while (--count >= 0) ((Import) al.get(count)).bundle.releaseRef();
  }
 }
			

	
	/**
	 * Sets the index of this bundle and its interned unique name
	 * built from that index.
	 * 
	 * @param index
	 * @param env
	 */
	public void initInternedName(int index, BuildConfig env) {
		
		// Stored index is one above the argument, so index 0 yields name "_$B1".
		this.index = index + 1;
		
		this.internedName = ("_$B" + this.index).toCharArray();
	 this.internedName = env.symbolTable.intern(this.internedName, 0, this.internedName.length);
			
	}
	

 /**
	 * Find the export bound to the import of the given package.<br/>
	 * 
	 * @param pkgName the interned <b>name</b> of the <i>package</i>.
	 * @return the export bound to the matching import, or <code>null</code>
	 * if none or if this bundle is invalid.
	 */
 public PackageSpec findImport(char[] pkgName)  {

		if (!this.isValid()) return null;

		PackageSpec pkg = null;
		
		int i = this.imports.length;
		while (--i >= 0)
		{
			Import im = this.imports[i];
			// Returns exporter, which stays null until the import is bound.
			if (im.name != pkgName) continue;
			pkg = im.exporter;
			break;
		}
		
		return pkg;
	}

 public void computeDependencies() {
	 // Invalid bundles keep their previous dependencies array, possibly null.
	 if (!this.isValid()) return;

	 final HashSet hs = new HashSet();
	 int len = this.exports.length;
	 while (--len >= 0)
	 {
	  final Export e = this.exports[len];
	  if (!e.valid) continue;
	  final ArrayList al = e.importers;
	  int count = al.size();
	  while (--count >= 0) hs.add(((Import) al.get(count)).bundle);
	 }

	 // A bundle importing its own exports is not its own dependency.
	 hs.remove(this);

	 final Bundle[] dt = new Bundle[hs.size()];
	 hs.toArray(dt);

	 this.dependencies = dt;
	}
	
	
	/** @see java.lang.Object#toString() */
	@Override
	public String  toString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("Bundle[").append(this.location).append("-V");
		sb.append(this.version).append(']');
		
		
		return sb.toString();
	}
	
	public String getSymbolicName() {
	 // Default symbolic name is location
		return this.location;
	}
	
	


	
	/**
	 * @return Returns the internedName.
	 */
	public char[] getInternedName() {
		return this.internedName;
	}
	
	/**
	 * 
	 * Return a <code>String</code> representation of 
	 * {@link Bundle#classpath} field.<br/>
	 * 
	 * @return <code>classpath</code> field as an equivalent
	 * <code>String</code> representation.
	 */
	public String getClasspath() {

		StringBuilder sb = new StringBuilder();
		int l = this.classpath.length;
		// Throws if classpath is empty; entries join with the platform path separator.
		sb.append(this.classpath[0]);
		for (int i = 1 ; i < l ; i++)
		{
			sb.append(File.pathSeparatorChar).append(this.classpath[i]);
		}
		
		return sb.toString();
	}

 public int getStartLevel() {

	 // An unset level of 0 sorts after every explicit level.
	 if (this.startLevel == 0) return Integer.MAX_VALUE;

	 return this.startLevel;
	}


  	
	
	
	
}
