package javax.baja.security;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.util.IntHashMap;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.IllegalNameException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BPermissions is a cached set of operator and admin permission flags.
 *
 */
public final class BPermissions
  extends BSimple
{ 

  // must be initialized before the cached instances below are made
  static IntHashMap cache = new IntHashMap(); 

  /**
   * These constants call make, so cache must already be set up when they are initialized.
   */
  public final static BPermissions operatorRead       = make(BPermissions.OPERATOR_READ);
  public final static BPermissions operatorWrite      = make(BPermissions.OPERATOR_WRITE);
  public final static BPermissions operatorInvoke     = make(BPermissions.OPERATOR_INVOKE);
  
  public final static BPermissions adminRead          = make(BPermissions.ADMIN_READ);
  public final static BPermissions adminWrite         = make(BPermissions.ADMIN_WRITE);
  public final static BPermissions adminInvoke        = make(BPermissions.ADMIN_INVOKE);
  
  /**
   * After normalization this is mask 0x77, since bit 3 is not used.
   */
  public final static BPermissions all                = make(BPermissions.OPERATOR_READ | BPermissions.OPERATOR_WRITE | BPermissions.OPERATOR_INVOKE
                                                          | BPermissions.ADMIN_READ | BPermissions.ADMIN_WRITE | BPermissions.ADMIN_INVOKE);    
  public final static BPermissions none               = make(0);

  /**
   * The empty set, encoded as "".
   */
  public final static BPermissions DEFAULT            = none;

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  /**
   * Static factory method to create BPermissions from its mask.
   */
  public static final BPermissions make(int mask)
  {
    // normalize implied permissions
    if ((mask & OPERATOR_WRITE)!=0) mask |= OPERATOR_READ;
    // Applied in a fixed order. ADMIN_WRITE turns on ADMIN_READ, and the ADMIN_READ check earlier
    // has already added OPERATOR_READ.
    if ((mask & ADMIN_READ)   !=0)  mask |= OPERATOR_READ;
    if ((mask & ADMIN_WRITE)   !=0) mask |= OPERATOR_READ | OPERATOR_WRITE | ADMIN_READ;
    if ((mask & ADMIN_INVOKE)  !=0) mask |= OPERATOR_INVOKE;

    // Makes sure there is exactly one instance for each normalized mask, which is what the
    // identity-based equals and hashCode depend on.
    synchronized(cache)
    {
      BPermissions p = (BPermissions)cache.get(mask);
      if (p == null)
      {
        p = new BPermissions(mask);
        cache.put(mask, p);
      }
      return p;
    }
  }

////////////////////////////////////////////////////////////////
//  Logical operations
////////////////////////////////////////////////////////////////  
  
  public final BPermissions or(BPermissions p2)
  {
    // Goes through make so that the result is normalized and taken from the cache.
    return make(mask | p2.mask);
  }  
  
  public final BPermissions and(BPermissions p2)
  {
    // An AND can remove an implied bit, so the result is normalized again. For example,
    // ADMIN_WRITE and OPERATOR_WRITE gives OPERATOR_WRITE, which becomes mask 3.
    return make(mask & p2.mask);
  }  
  
////////////////////////////////////////////////////////////////
//  String
////////////////////////////////////////////////////////////////  
  
  /**
   * Decode an BPermissions from a String.
   */
  public static final BPermissions make(String s)
    throws IOException
  {
    // Unknown letters are ignored, so "x" decodes to none.
    return (BPermissions)DEFAULT.decodeFromString(s);
  }
  
////////////////////////////////////////////////////////////////
//  Access flags
////////////////////////////////////////////////////////////////  
  
  /**
   * Get the internal mask value.
   */
  public final int getMask() { return mask; }
  
  /**
   * Does this permissions bitmask hold all the
   * specified flag bits.
   */
  public final boolean has(int flags)
  {
    // has(0) is always true.
    return (mask & flags) == flags;
  }
  
  /**
   * Does this permissions set support the specified flags.
   */
  public final boolean has(BPermissions flags)
  {
    return (mask & flags.mask) == flags.mask;
  }  
  
  /**
   * Does this permissions support operator read.
   */
  public final boolean hasOperatorRead()   { return (mask & OPERATOR_READ) != 0; }
  
  /**
   * Does this permissions support operator write.
   */
  public final boolean hasOperatorWrite()  { return (mask & OPERATOR_WRITE) != 0; }
  
  /**
   * Does this permissions support operator invoke.
   */
  public final boolean hasOperatorInvoke() { return (mask & OPERATOR_INVOKE) != 0; }

  /**
   * Does this permissions support admin read.
   */
  public final boolean hasAdminRead()   { return (mask & ADMIN_READ) != 0; }
  
  /**
   * Does this permissions support admin write.
   */
  public final boolean hasAdminWrite()  { return (mask & ADMIN_WRITE) != 0; }
  
  /**
   * Does this permissions support admin invoke.
   */
  public final boolean hasAdminInvoke() { return (mask & ADMIN_INVOKE) != 0; }
  
////////////////////////////////////////////////////////////////
//  Standard Java Object Overrides
////////////////////////////////////////////////////////////////  

  /**
   * Java hashcode implementation
   */
  public final int hashCode() { return System.identityHashCode(this); }

  /**
   * Java equals implementation
   */
  public final boolean equals(Object obj) { return obj == this; }
  
  /**
   * Java string format.
   */
  public final String toString(Context cx) { return encodeToString(); }

////////////////////////////////////////////////////////////////
//  Encoding
////////////////////////////////////////////////////////////////  

  public final void encode(DataOutput out)
    throws IOException
  {
    out.writeUTF(encodeToString());
  }
  
  public final BObject decode(DataInput in)
    throws IOException
  {
    return decodeFromString(in.readUTF());
  }
  
  /**
   * Flags are encoded as a string of letters one 
   * character per flag.  Lowercase flag bits manage
   * operator permissions, uppercase flags manage
   * admin permissions.
   */
  public final String encodeToString()
  {
    // Cached with no locking. Two threads racing here both compute the same string.
    if (this.string != null) return this.string;

    StringBuffer s = new StringBuffer();
    if (hasOperatorRead())   s.append('r');
    if (hasOperatorWrite())  s.append('w');    
    if (hasOperatorInvoke()) s.append('i');  
    
    if (hasAdminRead())   s.append('R');
    if (hasAdminWrite())  s.append('W');    
    if (hasAdminInvoke()) s.append('I');    
    // Letters are emitted in a fixed order, rwiRWI. For example, adminWrite gives "rwRW".
    return this.string = s.toString();
  }

  /**
   * Decode from is inverse of encodeToString.
   */
  public final BObject decodeFromString(String s)
    throws IOException
  {
    try
    {
      int flags = 0;
      for (int i=0; i<s.length(); ++i)
      {
        switch (s.charAt(i))
        {
          case 'r': flags |= OPERATOR_READ; break;
          case 'w': flags |= OPERATOR_WRITE; break;
          case 'i': flags |= OPERATOR_INVOKE; break;
          
          case 'R': flags |= ADMIN_READ; break;
          case 'W': flags |= ADMIN_WRITE; break;
          case 'I': flags |= ADMIN_INVOKE; break;
        }
      }
      // Implied bits are added again here, so "W" decodes to the same instance as "rwRW".
      return make(flags);
    }
    catch (IllegalNameException x) { throw x; }
    catch (Exception x) { throw new IOException("Invalid BPermissions: " + s); }
  }
  
////////////////////////////////////////////////////////////////
//  Reflection
////////////////////////////////////////////////////////////////  
 
  public final Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BPermissions.class);

////////////////////////////////////////////////////////////////
//  Constructor
////////////////////////////////////////////////////////////////
  
  private BPermissions(int mask) { this.mask = mask; }

////////////////////////////////////////////////////////////////
//  Attributes
////////////////////////////////////////////////////////////////

  private int mask;  
  /**
   * Lazily filled cache for encodeToString.
   */
  private String string;
    
////////////////////////////////////////////////////////////////
//  Constants
////////////////////////////////////////////////////////////////

  /**
   * Operator read enables invocation of control 
   * and learn actions as well as reading properties.
   */
  public final static int OPERATOR_READ   = 1 << 0;
  
  /**
   * Operator write enables write invoke actions 
   * as well as write properties.  This bit implies 
   * operatorRead as well.
   */
  public final static int OPERATOR_WRITE   = 1 << 1;

  /**
   * Operator invoke enables invocation of all control
   * and learn actions. 
   */
  public final static int OPERATOR_INVOKE  = 1 << 2;
  
  /**
   * Admin read enables read access over all
   * objects and properties in the baja service space.
   * This bit implies operatorRead.
   */
  public final static int ADMIN_READ   = 1 << 4;
  
  /**
   * Admin write enables write access over all
   * objects and properties in the baja service space.
   * This bit implies operatorRead, operatorWrite
   * and adminRead.
   */
  public final static int ADMIN_WRITE   = 1 << 5;

  /**
   * Admin invoke enables invocation of all actions
   * over all objects in the baja service space.  
   * This bit implies operatorInvoke.
   */
  public final static int ADMIN_INVOKE  = 1 << 6;


}
