package com.fenreren.soar.bundle.model;

/**
 * This class represents an "import" entry declared
 * by a bundle within the manifest.
 */
public class Import extends PackageSpec {
 
	public Import(char[] name, Bundle bundle, Version version) {
		super(version);
		
		this.name = name;
		this.bundle = bundle;
		this.valid = true;
	}
	
	public Import(Export spec) {
		// Copies name, bundle and version, so the new import belongs to the exporting bundle and
		// shares its Version object.
		this (spec.name, spec.bundle, spec.version);
	}
 
	
 /** Export this import is bound to. */
 public Export exporter;
 
 /** @see java.lang.Object#toString() */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.valid ? "valid" : "invalid").append(" import ");
		sb.append(this.name).append("-V").append(this.version);
		
		return sb.toString();
	}


	public boolean isResolved() {
	 // Throws NullPointerException until exporter is set; true only when the bound export lives in
	 // this import's bundle.
	 return (this.exporter.bundle == this.bundle);
	}
}
