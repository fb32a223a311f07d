package com.fenreren.soar.bundle.model;

import java.util.ArrayList;

/**
 * This class represents an "export" entry declared
 * by a bundle within the manifest. <br/>
 * Exports declarations consist in a
 * list of packages that are <i>visible</i> to other
 * bundles.
 */
public class Export extends PackageSpec {
 
 /** Imports bound to this export. */
 public ArrayList<Import> importers;

	public Export(char[] name, Bundle bundle, Version version) {
		super(version);
		
		this.name = name;
		this.bundle = bundle;
		// Exports start invalid and must be marked valid before computeDependencies counts their
		// importers.
		this.valid = false;
		this.importers = new ArrayList<Import>();
	}
	
  

 /** @see java.lang.Object#toString() */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Appending a char[] to a StringBuilder adds its characters, so the package path prints as
		// text.
		sb.append(" export ").append(this.name).append("-V").append(this.version);
		if (!this.valid) sb.append("-invalid");
		
		return sb.toString();
	}
}
