package com.tridium.lonIp.datatypes;

import com.tridium.lonworks.util.LonByteArrayUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.lonworks.LonException;
import javax.baja.lonworks.io.LonInputStream;
import javax.baja.lonworks.io.LonOutputStream;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The BTimeStamp is a simple value class that contains a LonTalk Timestamp value.
 */
public final class BTimeStamp extends BSimple 
{
  /**
   * Length of the time stamp.
   */
  private static final int TIME_STAMP_LENGTH = 4;
  
  /**
   * Singleton default instance of BTimeStamp.
   */
  public static final BTimeStamp DEFAULT = new BTimeStamp(new byte[TIME_STAMP_LENGTH]);
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public final int hashCode() { return java.util.Arrays.hashCode(timeStamp); }

  /**
   * Function to create an instance of BTimeStamp from the low
   * four bytes of the current time in milliseconds.
   * @return an instance of BTimeStamp
   */
  public static final BTimeStamp make()
  {
    byte[] ts = new byte[TIME_STAMP_LENGTH];
    long curr = System.currentTimeMillis();
    // Stores the low 32 bits of the millisecond clock, most significant byte first. For example,
    // 0x12345678 gives bytes 12 34 56 78. The value wraps about every 49.7 days (2^32 ms).
    ts[3] = (byte)((curr >> 0)  & 0xFF);
    ts[2] = (byte)((curr >> 8)  & 0xFF);
    ts[1] = (byte)((curr >> 16) & 0xFF);
    ts[0] = (byte)((curr >> 24) & 0xFF);
    return new BTimeStamp(ts);
  }
  
  /**
   * Equality test.
   * @param obj object to compare.
   * @return boolean.
   */
  public final boolean equals(Object obj) 
  {
    // Compares byte by byte, looping over the length of the other object's array.
    if(!(obj instanceof BTimeStamp)) return false;
    
    BTimeStamp ts = (BTimeStamp)obj;
    for(int i = 0; i < ts.timeStamp.length; i++) if(timeStamp[i] != ts.timeStamp[i]) return false;
    return true;
  }

  /**
   * Get this object as a string.
   * @param cx the context
   * @return the string equivilent
   */
  public final String toString(Context cx) {return LonByteArrayUtil.toString(timeStamp);}

  /**
   * Encode this object to a data output stream.
   * The decode(DataInput in) should reverse
   * this operation.
   * @param out the output stream
   */
  public final void encode(DataOutput out) throws IOException { out.write(timeStamp); }

  /**
   * Decode an object from a data input stream.
   * The encode(DataOutput out) should should use
   * the same format.
   * @param in the input stream
   * @return the decoded object
   */
  public final BObject decode(DataInput in) throws IOException 
  { 
    // readFully throws EOFException if fewer than four bytes remain.
    byte[] readBack = new byte[TIME_STAMP_LENGTH];   
    in.readFully(readBack, 0, TIME_STAMP_LENGTH);
    return new BTimeStamp(readBack); 
  }

  /**
   * Encode this object to a string.
   * The decodeFromString(String in) should 
   * use the same format.
   * @return the encoded string
   */
  public final String encodeToString() throws IOException { return toString(); }

  /**
   * Decode a string to an object.
   * The encodeToString() should
   * use the same format.
   * @param s the input string
   * @return the decoded object
   */
  public final BObject decodeFromString(String s) throws IOException { return new BTimeStamp(LonByteArrayUtil.getBytes(s, TIME_STAMP_LENGTH)); }

  /**
   * Get the type. 
   */
  public final Type getType() {return TYPE;}
  public static final Type TYPE = Sys.loadType(BTimeStamp.class);
  
  /**
   * Construct from a LonInputStream.
   * @param lin the input stream
   */
  public static final BTimeStamp fromInputStream(LonInputStream lin) throws LonException
  {
    // Always reads exactly TIME_STAMP_LENGTH bytes from the LON stream.
    byte[] readBack = lin.readByteArray(TIME_STAMP_LENGTH);   
    return new BTimeStamp(readBack); 
  }

  /**
   * Write to a LonOutputStream
   * @param lout the output stream
   */
  public final void toOutputStream(LonOutputStream lout)
  {
    lout.writeByteArray(timeStamp);
  }

  /**
   * Private constructor
   */
  private BTimeStamp(byte[] timeStamp)
  {
    // The array allocated by init is replaced at once. The given array is stored by reference, not
    // copied.
    init();
    this.timeStamp = timeStamp;
  }

  /**
   * Initialize the attributes.
   */
  private final void init()
  {
    timeStamp = new byte[TIME_STAMP_LENGTH];
  }

  /**
   * Attributes.
   */
  private byte[] timeStamp;
}
