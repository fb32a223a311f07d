package com.fenreren.soar.bundle.model;

import com.fenreren.soar.bundle.error.VersionFormatException;

/**
 * Version specification.<br/>
 * <ul>
 * <li> String representation: major.minor.micro.qualifier </li>
 * </ul> 
 * 
 */
public class Version {
	
	/** Separator character looked for in version string representation */
	private static final char SEPARATOR = '.'; 
	
	/** 
	 * Major version field of this version.
	 */
	public int major;
	
	/** 
	 * Minor version field of this version.
	 */
	public int minor;
	
	/** 
	 * Micro version field of this version.
	 */
	public int micro;
	
	/** Qualifier field of this version. */
	public String qualifier;

	
	public Version(int major, int minor, int micro, String qualifier) {
		this.major = major;
		this.minor = minor;
		this.micro = micro;
		this.qualifier = qualifier;
	}
	
	public static Version empty() {
	 return new Version(0,0,0,null);
	}
	
	/**
	 * A null version counts as empty, same as 0.0.0 with no qualifier.
	 */
	public static boolean isEmpty(Version version) {
	 
	 // null test
	 if (version == null) return true;
	 
	 // version fields
	 return (version.major == 0) 
	     && (version.minor == 0)
	     && (version.micro == 0)
	     && version.qualifier == null;
	}
	
	
 /** @see java.lang.Object#toString() */
	@Override
 public String toString() {

	 StringBuilder sb = new StringBuilder();
	 
	 sb.append(this.major);
	 sb.append(SEPARATOR);
	 sb.append(this.minor);
	 sb.append(SEPARATOR);
	 sb.append(this.micro);

	 if (this.qualifier != null)
	 {
	  sb.append(SEPARATOR);
	  sb.append(this.qualifier);
	 }

	 return sb.toString();
 }
	
	/**
	 * Accepts one to four dot-separated fields; "1.2" gives 1.2.0 with no qualifier, "1.2.3.rc.1"
	 * throws.
	 */
	public static Version parse(String str) throws VersionFormatException{
	 // Split version String
	 String[] vsubs = str.split("\\.");
	 
	 // Check length
	 int len = vsubs.length;
  if (len > 4 || len < 1) { throw new VersionFormatException(str); }
  
  int major = 0, minor = 0, micro = 0;
  String qualifier = null;
  
  try {
   major = Integer.parseInt(vsubs[0]);
   if (len > 1) {
    minor = Integer.parseInt(vsubs[1]);
    if (len > 2) {
     micro = Integer.parseInt(vsubs[2]);
     if (len > 3)
      qualifier = vsubs[3];
    }
   }
  } catch (NumberFormatException e) {
   throw new VersionFormatException(str);
  }
  
  return new Version(major, minor, micro, qualifier);
 }
	
	/**
	 * Compares major, minor, micro numerically, then any qualifier beats none, else qualifiers
	 * compare as strings: 1.0.0 < 1.0.0.a < 1.0.0.b.
	 */
	public int compareVersions(Version v) {

		if (this.major < v.major) return -1;
		if (this.major > v.major) return 1;

		if (this.minor < v.minor) return -1;
		if (this.minor > v.minor) return 1;

		if (this.micro < v.micro) return -1;
		if (this.micro > v.micro) return 1;

		if (this.qualifier == null)
		{
			if (v.qualifier == null)
			{
				// Both null -> Same versions
				return 0;
			}
			else
			{
				// only the other has a qualifier -> this is lower
				return -1;
			}
		}
		else 
		{
			if (v.qualifier == null)
			{
				// only this has a qualifier -> this is greater
				return 1;
			}
			else
			{
				// String order, so qualifier "10" sorts below "9".
				return (this.qualifier.compareTo(v.qualifier));
			}
		}
	}
	

 /** @see java.lang.Object#equals(java.lang.Object) */
	@Override
 public boolean equals(Object o) {

		// Equality follows compareVersions, so 1.0 and 1.0.0 are equal.
		if ((o == null) || !(o instanceof Version)) return false;
		
		Version v = (Version) o;
		int diff = this.compareVersions(v);
		
		return (diff == 0);
 }
	

	
	
	
	/**
	 * 
	 * Check if this version is at least <code>v</code>
	 * 
	 */
	public boolean  isAtLeast(Version v) {
		if (v == null) return true;
		return (this.compareVersions(v) >= 0);
	}

	/**
	 * 
	 * Check if this version is strictly greater than <code>v</code>.
	 * Returns <code>false</code> if <code>v</code> is <code>null</code>.
	 * 
	 */
 public boolean isGreaterThan(Version v) {
  
  // Both conditions hold only for null, so a null v returns false as documented.
  if ((v == null) && isEmpty(v)) return false;
  
  return (this.compareVersions(v) > 0);
 }
	
	
	
	
	
	
}
