package com.fenreren.soar.bundle.model;

import com.fenreren.soar.bundle.error.SpecFormatException;

/**
 * A bundle "import" or "export" package entry declared in the manifest.
 */
public class PackageSpec {

	
	/** Tag to introduce a version in a {@link Bundle} descriptor.<br/> */
	public static final String VERSION_KEY = "version=";
		 
	/**
	 * Interned name of this entry as a package path ('/' separator).
	 */
	public char[]		name;
	
	/**
	 * The version declared for this Import/Export entry<br/>
	 * Version structure holds this entry version as a 4 fields:
	 * X.Y.Z.extra
	 */
	public Version		         version;
	
	/** The {@link Bundle} declaring this entry. */
	public Bundle		         bundle;
	
	/** 
	 * <code>true</code> if this entry is valid.
	 * <code>false</code> otherwise (initial state of exports). 
	 */
	public boolean						valid;

	
	public PackageSpec() {
	 this(Version.empty());
	}
	
	public PackageSpec(Version version) {
	 this.version = version;
	}
	
	/**
	 * Splits on every '=', so "version=1.0" yields two entries and "a=b=c" yields three and throws
	 * SpecFormatException.
	 */
	public static String[] parseSpec(String spec) throws SpecFormatException {
	 String[] entries = spec.split("=");
	 if (entries.length != 2) throw new SpecFormatException(spec);
	 return entries;
	}
	
	/**
	 * True when names match and this version is at least the requested one; a null requested
	 * version always passes.
	 */
	public boolean matches(PackageSpec spec) {
	 // char[] equals is identity, so names must be the same interned array to match, not just
	 // equal text.
	 if (!name.equals(spec.name)) return false;
	 
	 // version
	 if (!version.isAtLeast(spec.version)) return false;
	 
	 // OK
	 return true;
	}
}
