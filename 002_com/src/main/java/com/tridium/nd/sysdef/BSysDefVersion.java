package com.tridium.nd.sysdef;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.sys.BIComparable;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * <p/>
 * A <code>BSysDefVersion</code> object consists of two long values, a
 * creation time and a sequential version number that is incremented
 * by {@link #increment}. It is encoded as "creation;version".
 * <p/>
 */
public final class BSysDefVersion extends BSimple implements BIComparable
{
/*- Constants -*/

  /**
   * A <code>BSysDefVersion</code> with creation and version values of zero.
   */
  public static final BSysDefVersion DEFAULT = new BSysDefVersion(0, 0);

  /**
   * A <code>BSysDefVersion</code> with negative creation and version
   * values. This represents an undefined version value.
   */
  public static final BSysDefVersion IDENTITY =
    (BSysDefVersion)(new BSysDefVersion(-1, -1)).intern();
 
/*- Class methods -*/

  /**
   * Factory for a new <code>BSysDefVersion</code> setting the creation
   * field to the current time.
   */
  public static final BSysDefVersion make()
  {
    // The version count restarts at zero, so two versions made in one millisecond compare equal.
    return new BSysDefVersion(System.currentTimeMillis(), 0);
  }
 
/*- Fields -*/
  
  public static final Type TYPE = Sys.loadType(BSysDefVersion.class);
  
  private long creation;
  private long version;
  
/*- Constructor -*/

  private BSysDefVersion(long creation, long version)
  {
    this.creation = creation;
    this.version = version;
  }
  
/*- Methods -*/

  /**
   * Construct a new <code>BSysDefVersion</code> object with this object's
   * creation value and an incremented version value.
   */
  public final BSysDefVersion increment()
  {
    // IDENTITY stays undefined; incrementing it must not produce a defined-looking (-1, 0) value.
    return isIdentity() ? IDENTITY
                        : new BSysDefVersion(creation, version + 1);
  }
  
  /**
   * Returned true if this object represents a later or
   * greater version value then the one passed in.
   */
  public final boolean newerThan(BSysDefVersion other)
  {
    return compareTo(other) > 0;
  }  
  
  /**
   * Returns true if this object is <code>IDENTITY</code>.
   */
  public final boolean isIdentity()
  {
    // Both fields must match, so (-1, 5) is an ordinary version, not IDENTITY.
    return creation == IDENTITY.creation &&
           version == IDENTITY.version;
  }
  
  public final BObject decode(DataInput in)
    throws IOException
  {
    return decodeFromString(in.readUTF());
  }
  
  public final BObject decodeFromString(String s)
    throws IOException
  {
    try
    {
      // Only the first ';' splits the text, so "5;7;9" leaves "7;9" for the version and fails as a
      // number.
      int index = s.indexOf(';');
      if (index == -1)
        throw new IOException("Invalid SysDefVersion: " + s);
      
      long creation = Long.valueOf(s.substring(0, index));
      long version = Long.valueOf(s.substring(index+1));
      
      return new BSysDefVersion(creation, version);
    }
    catch (NumberFormatException e)
    {
      // A non-numeric part surfaces as IOException, the same failure as a missing ';'.
      throw new IOException("Invalid SysDefVersion: " + s);
    }
  }
  
  public final void encode(DataOutput out)
    throws IOException
  {
    out.writeUTF(encodeToString());
  }
  
  public final String encodeToString()
    throws IOException
  {
    // Produces the "creation;version" text that decodeFromString parses, e.g. "1000;3".
    return new StringBuffer().append(creation).append(';').append(version).toString();
  }
  
  public final boolean equals(Object obj)
  {
    if (obj instanceof BSysDefVersion)
    {
      BSysDefVersion o = (BSysDefVersion)obj;
      return creation == o.creation && version == o.version;
    }
    
    return false;
  }
  
  
  public final int hashCode()
  {
    int hash = 7;
    // Folds the high 32 bits into the low ones, as Long.hashCode does, so versions differing only
    // in high bits still hash apart.
    hash = 83 * hash + (int)(creation ^ (creation >>> 32));
    hash = 83 * hash + (int)(version ^ (version >>> 32));
    return hash;
  }  

  public final int compareTo(Object value)
  {
    // A non-BSysDefVersion argument throws ClassCastException.
    BSysDefVersion other = (BSysDefVersion) value;
    
    // IDENTITY compares equal to every version, so compareTo is not consistent with equals and
    // newerThan is never true with IDENTITY on either side.
    if (isIdentity() || other.isIdentity())
    	return 0;
    else
    {      
	    int c = new Long(creation).compareTo(new Long(other.creation));
	    // Creation time decides first; version only breaks ties, so (2, 0) is newer than (1, 99).
	    return c != 0 ? c : new Long(version).compareTo(new Long(other.version));
    }	    
  }  

  public final Type getType() { return TYPE; }
}
