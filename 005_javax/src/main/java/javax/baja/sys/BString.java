package javax.baja.sys;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.data.BIDataValue;

/**
  * A BString is the Baja wrapper class for a String.  Instances of this
  * wrapper class are immutable.  Most programmers will prefer the
  * standard Java String over this class.  On the other hand, there are
  * a few cases where you it makes sense to use BString in order
  * to deal with it as a BIComparable, or use BComplex.get or
  * the ITable interface.
  *
  */
public final class BString extends BSimple
  implements BIComparable, BIDataValue
{ 

  /**
   * The empty string always maps to the shared DEFAULT instance; any other value gets a new
   * wrapper. A null argument throws from the equals call.
   */
  public static final BString make(String s) { return s.equals("")  ? 
    DEFAULT  : new BString(s); }
  
  private BString(String s) { this.s = s; }

  /**
   * Get the String object wrapped by this BString.
   */
  public final String getString() { return s; }  
  
  /**
   * Hash and equality follow the wrapped string, so equal text gives equal BStrings whether or not
   * they are the same instance.
   */
  public final int hashCode() { return s.hashCode(); }
  /**
   * Null-tolerant string comparison: two nulls are equal, and a single null equals nothing.
   */
  public static final  boolean equals(String a, String b) 
  {
    if (a == null) return (b == null);
    if (b == null) return false;
    return a.equals(b);
  }
  public final  boolean equals(Object obj) 
  {
    if (obj instanceof BString)
    {
      return s.equals(((BString)obj).s);
    }

    return false;
  }

  /**
   * Compare the wrapped string to the string of
   * the given BString.
   */
  public final  int compareTo(Object obj) 
  { 
    // Throws ClassCastException when obj is not a BString, so mixed-type sorting fails rather than
    // returning 0.
    return s.compareTo(((BString)obj).getString());
  }

//////////////////////////////////////////////////////////////////
// Baja Methods
//////////////////////////////////////////////////////////////////  
  
  public final String toString(Context cx) { return s; }
  
  public final void encode(DataOutput out) throws IOException
  {   
    // writeUTF is limited to 65535 encoded bytes and throws UTFDataFormatException for longer
    // strings.
    out.writeUTF(s);
  }
  
  public final BObject decode(DataInput in) throws IOException
  {
    // Goes through make so a decoded empty string becomes DEFAULT.
    return BString.make(in.readUTF());
  }  
  
  public final String encodeToString() throws IOException
  {
    return s;
  }  
  
  public final BObject decodeFromString(String s) throws IOException
  {
    return BString.make(s);
  } 
  
  public final BIDataValue toDataValue()
  {
    return this;
  }
  
  public final Type getType()              { return TYPE; }
    
//////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////   
    
  public static final  BString DEFAULT = new BString("");
  public static final Type TYPE = Sys.loadType(BString.class);
  private String s;
}
