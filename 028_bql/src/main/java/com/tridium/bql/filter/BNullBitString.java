/*
 * Acts as a bit string with no bits, ordinals or tags, standing in for an absent value. Every
 * query answers false or empty, and lookups by ordinal or tag throw IllegalArgumentException.
 * Encoding writes nothing and decoding ignores its input and returns this instance. equals matches
 * any BNullBitString and hashCode is constant, so the two stay consistent.
 */
package com.tridium.bql.filter;

import java.io.DataInput;
import java.io.DataOutput;

import javax.baja.sys.BBitString;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNullBitString is an empty bit string with no bits or tags,
 * used as a null bit string value.
 */
public final class BNullBitString
  extends BBitString
{
  /**
   * Shared zero-length array returned by getOrdinals.
   */
  private static int[] empty = new int[0];

  /**
   * Shared instance; getInstance, decode and decodeFromString hand back the instance they are
   * called on.
   */
  public static final BNullBitString DEFAULT = new BNullBitString();

  public static final Type TYPE;
  static Class typeClass;
  static {{Class<?> c = typeClass; if (c == null) typeClass = c = loadClass("[Lcom.tridium.bql.filter.BNullBitString;",false);TYPE = Sys.loadType(c);}}

  public final boolean getBit(int ordinal) {return false;}
  public final boolean getBit(String tag) {return false;}
  public final int[] getOrdinals() {return empty;}
  public final boolean isOrdinal(int ordinal) {return false;}
  /**
   * No ordinal is valid, so every lookup throws with the ordinal as the message.
   */
  public final String getTag(int ordinal) {throw new IllegalArgumentException(""+ordinal);}
  public final String getDisplayTag(int ordinal, Context cx) {throw new IllegalArgumentException(""+ordinal);}
  /**
   * Ignores the requested ordinal set and returns itself.
   */
  public final BBitString getInstance(int[] iset) {return this;}
  public final boolean isTag(String tag) {return false;}
  /**
   * No tag is known, so the tag itself becomes the exception message.
   */
  public final int tagToOrdinal(String tag){throw new IllegalArgumentException(tag);}
  public final boolean isEmpty() {return true;}
  public final String getEmptyTag() {return "empty";}

  public final int hashCode() {return 0;}
  public final boolean equals(Object obj) {return obj instanceof BNullBitString;}
  /**
   * Writes no bytes, and decode reads none, so a round trip through a stream leaves the stream
   * position unchanged.
   */
  public final void encode(DataOutput out) {} 
  public final BObject decode(DataInput in) {return this;} 
  public final String encodeToString() {return "";} 
  public final BObject decodeFromString(String str) {return this;} 
  
  public final Type getType() {return TYPE;}

//////////////////////////////////////////////////////////////
// Class
//////////////////////////////////////////////////////////////

  static Class loadClass(String s, boolean incArr)
  {
    try
    {
      Class c = Class.forName(s); if (!incArr) c = c.getComponentType(); return c;
    }
    catch (ClassNotFoundException e)
    {
      String msg = e.getMessage();
      throw new NoClassDefFoundError(msg); // wrap exception
    }
  }
}
