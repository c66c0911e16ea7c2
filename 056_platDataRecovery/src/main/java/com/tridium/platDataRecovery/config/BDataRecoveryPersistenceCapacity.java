/*
 * Describes a persistent storage limit as a restriction mode plus a byte count: mode 0 means no
 * limit and mode 1 means limited by storage size. Values come from factories or decoding, which
 * intern them, and are written either as an int followed by a long or as the text mode:max.
 * Equality and the cached hash code both use the mode and the byte count.
 */
package com.tridium.platDataRecovery.config;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.dataRecovery.DataRecoveryException;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.LexiconText;

/**
 * 
 *  BDataRecoveryPersistenceCapacity is used to indicate how much persistent
 *  storage may be used for data recovery.
 * 
 * 
 */

public final class BDataRecoveryPersistenceCapacity extends BSimple
{  	  
  public final boolean isUnlimited()
  {
	  boolean isUnlimited = false;
	  
	  if (restrictBy == RESTRICT_NONE)
		  isUnlimited = true;
	  
	  return isUnlimited;
  }
  
  public final boolean isByStorageSize()
  {
	  boolean isByStorageSize = false;
	  
	  if (restrictBy == RESTRICT_STORAGE_SIZE)
		  isByStorageSize = true;
	  
	  return isByStorageSize;
  }
  
  /**
   * Get the maximum storage used by persistent storage in bytes.  -1 if unlimited.
   */
  public final long getMaxStorage() 
  { 
	  // Unlimited capacities report -1 whatever max holds; any other mode, including codes other
	  // than 0 and 1 that decoding accepts, reports max.
	  if (restrictBy == RESTRICT_NONE)
		  return -1;
	  else
		  return max; 
  }
  
  public final int hashCode()
  {
    // -1 marks the hash as not yet computed; initialize sets it in the constructor.
    if (hashCode == -1)
    {
      // Example: mode 1 with max 1024 gives x = 24 * 37 + 1024 = 1912, whose upper 32 bits are 0,
      // so the hash is 1912.
      long x = 23L + restrictBy;
      
      x = x * 37L + max;
      
      hashCode = (int) (x >>> 32) ^ (int) x;
    }

    return hashCode;
  }
  
  public final boolean equals(final Object o) 
  {
	  if (o instanceof BDataRecoveryPersistenceCapacity)
	  {
		  final BDataRecoveryPersistenceCapacity capacity = (BDataRecoveryPersistenceCapacity)o;
		  
		  if ((this.restrictBy == capacity.restrictBy) && (this.max == capacity.max))
			  return true;
		  else
			  return false;
	  }
	  else
		  return false;
	}
  
  /**
   * Write the Capacity to the data output.
   */
  public final void encode(DataOutput out)
    throws IOException
  {
	// The field order written here must match the read order in decode.
	out.writeInt(restrictBy);
	out.writeLong(max);
  }

  /**
   * Decode the object from the data input.
   */
  public final BObject decode(DataInput in)
    throws IOException
  {
	int l_restrictBy = in.readInt();
	long l_max = in.readLong();
	
    return (BDataRecoveryPersistenceCapacity) new BDataRecoveryPersistenceCapacity(l_restrictBy, l_max).intern();
  }

  /**
   * Encode the object to a String.
   */
  public final String encodeToString()
  {
	  StringBuffer buffer = new StringBuffer(16);
	  buffer.append(restrictBy);
	  buffer.append(':');
	  buffer.append(max);
	  return buffer.toString();
  }

  /**
   * Decode the object from a String.
   */
  public final BObject decodeFromString(final String s)
    throws IOException
  {
    // For "1:2048" the colon is at index 1, giving mode 1 and max 2048; text without a colon makes
    // substring throw StringIndexOutOfBoundsException, and non-numeric parts throw
    // NumberFormatException.
    int colonIndex = s.indexOf(':');		      
    int l_restrictBy = Integer.parseInt(s.substring(0, colonIndex));
    long l_max = Long.parseLong(s.substring(colonIndex+1));				
    
    return (BDataRecoveryPersistenceCapacity) new BDataRecoveryPersistenceCapacity(l_restrictBy, l_max).intern();
  }

  /**
   * Return a String representation.
   */
  public final String toString(final Context cx)
  {
	  // Storage sizes print as whole kilobytes by integer division, so 204800 shows as "200 KB"
	  // and 1500 as "1 KB"; unknown modes print the raw byte count.
	  if (restrictBy == RESTRICT_NONE)
		  return unlimitedTxt.getText(cx);
	  else if (restrictBy == RESTRICT_STORAGE_SIZE)
		  return new StringBuffer().append(Long.toString(max / 1024)).append(" KB").toString();
	  else
		  return Long.toString(max);		
  }
  
  public static final BDataRecoveryPersistenceCapacity makeByStorageSize(final long max)
  {
	  return (BDataRecoveryPersistenceCapacity)(new BDataRecoveryPersistenceCapacity(RESTRICT_STORAGE_SIZE, max).intern());
  }
  
  public static final BDataRecoveryPersistenceCapacity makeUnlimited()
  {
	  return UNLIMITED;
  }
  
  /**
   * Get the type for this object.
   */
  public final Type getType() { return TYPE; }
  
  /**
   * UNLIMITED is built directly rather than through intern, and makeUnlimited and DEFAULT both
   * hand out this same instance.
   */
  public static final BDataRecoveryPersistenceCapacity UNLIMITED = new BDataRecoveryPersistenceCapacity(BDataRecoveryPersistenceCapacity.RESTRICT_NONE, 0);
  public static final BDataRecoveryPersistenceCapacity DEFAULT = UNLIMITED;
  
  /* FIELDS */
  
  private static final int RESTRICT_NONE = 0;
  private static final int RESTRICT_STORAGE_SIZE = 1;
  
  /** The type for Capacity. */
  public static final Type TYPE = Sys.loadType(BDataRecoveryPersistenceCapacity.class);
  
  private static final LexiconText unlimitedTxt = LexiconText.make("platDataRecovery", "unlimited");
  private int restrictBy;
  private long max;
  private int hashCode;
  
  /**
   * Construct a Capacity.
   */
  private BDataRecoveryPersistenceCapacity(final int _restrictBy, final long _max)
  {
	initialize();
	
    // Rejecting a negative max here covers every creation path, including both decode methods and
    // makeByStorageSize.
    if (_max < 0)
      throw new DataRecoveryException("Can not specify negative value for persistent storage capacity");
    
    restrictBy = _restrictBy;
    max = _max;
  }


  private final void initialize() 
  {
	  hashCode = -1;
  }
}
