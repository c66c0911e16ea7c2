package javax.baja.sys;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.data.BIDataValue;
import javax.baja.util.BFormat;
import javax.baja.util.Lexicon;

/**
 * BBoolean is used to represent instances of the
 * boolean primitive type.  This class is immutable.
 * The static method <code>BBoolean.make</code> should
 * be used to get immutable instances of BBoolean
 * instead of constructing them directly.
 *
 * @see    javax.baja.sys.BObject
 * @see    javax.baja.sys.BEnum
 * @see    javax.baja.sys.BIBoolean
 * @see    javax.baja.data.BIDataValue
 */
public final class BBoolean
  extends BEnum
  implements BIBoolean, BIDataValue
{
  
////////////////////////////////////////////////////////////////
// BBoolean
//////////////////////////////////////////////////////////////// 

  /**
   * Return the specified boolean value.
   */
  public static final BBoolean make(boolean value)
  {
    // Only the two shared instances exist, which equals() relies on.
    return value ? TRUE : FALSE;
  }
  
  /**
   * Parse a BBoolean value from the specified String using the same rules 
   * as <code>decode(String)</code>.
   */ 
  public static final BBoolean make(String s)
  {
    // Any string other than exactly "true" or "false" throws IllegalArgumentException.
    return decode(s) ? TRUE : FALSE;
  }
  
  /**
   * Return boolean value.
   */
  public final boolean getBoolean() { return value; }
  
  /**
   * Return BFacets.NULL.
   */
  public final BFacets getBooleanFacets() { return BFacets.NULL; }
  
  /**
   * Return a BBoolean which represents the boolean not of this.
   */
  public final BBoolean not() { return make(!value); }
  
  /**
   * Return a BBoolean which represents the boolean and operation
   * of this and the specified BBoolean.
   */
  public final BBoolean and(BBoolean other) { return make(value && other.value); }
  
  /**
   * Return a BBoolean which represents the boolean or operation
   * of this and the specified BBoolean.
   */
  public final BBoolean or(BBoolean other) { return make(value || other.value); }
  
////////////////////////////////////////////////////////////////
// BEnum overrides
////////////////////////////////////////////////////////////////

  public final int getOrdinal() { return value?1:0; }

  /**
   * Return <code>encode(value)</code>.
   */
  public final String getTag() { return encode(value); }

  /**
   * Return <code>getTag()</code>.
   */
  public final String getDisplayTag(Context cx) 
  { 
    // The display tag is the raw tag, not localized; use toString(Context) for localized text.
    return getTag(); 
  }
  
  /**
   * Return BEnumRange.BOOLEAN_RANGE.
   */
  public final BEnumRange getRange() { return BEnumRange.BOOLEAN_RANGE; }

  /**
   * Return the boolean value.
   */
  public final boolean isActive() { return value; }
  
////////////////////////////////////////////////////////////////
// BObject overrides
////////////////////////////////////////////////////////////////

  public final int hashCode() { return this.value ? 1 : 0; }
  
  /**
   * Identity comparison is correct only because every instance is TRUE or FALSE.
   */
  public final boolean equals(Object obj) { return this == obj; }

  /**
   * Return <code>toString(value, cx)</code>.
   */
  public final String toString(Context cx) { return toString(value, cx); }

  /**
   * Boolean BObjects encode to a single byte (zero for false,
   * one for true) using <code>DataOutput.writeBoolean</code>.
   */
  public final void encode(DataOutput out)
    throws IOException
  {
    // Writes one byte, zero for false and nonzero for true.
    out.writeBoolean(value);
  }

  /**
   * Use <code>DataInput.readBoolean</code> to decode a single byte
   * into a BBoolean.
   */
  public final BObject decode(DataInput in)
    throws IOException
  {
    // Always returns a shared instance so identity equality keeps holding after decode.
    return in.readBoolean() ? TRUE : FALSE;
  }
  
  /**
   * Return <code>encode(value)</code>.
   */
  public final String encodeToString()
    throws IOException
  { 
    // Produces "true" or "false", which make(String) accepts back.
    return encode(value); 
  }
  
  /**
   * Return <code>make(s)</code>.
   */
  public final BObject decodeFromString(String s) 
    throws IOException
  {
    // Throws IllegalArgumentException for any text other than "true" or "false".
    return make(s);
  }
  
////////////////////////////////////////////////////////////////
// BIDataValue
////////////////////////////////////////////////////////////////

  public final BIDataValue toDataValue() { return this; }
  
////////////////////////////////////////////////////////////////
// Static
////////////////////////////////////////////////////////////////

  /**
   * Convert a boolean value to a String.
   *
   * @see    javax.baja.sys.BBoolean#make(boolean)
   * @see    javax.baja.sys.BBoolean#decode
   */
  public static final String encode(boolean value)
  {
    return value ? "true" : "false";
  }
  
  /**
   * Decode a String to a boolean.  The string must be <code>true</code>
   * or <code>false</code> otherwise IllegalArgumentException is thrown.
   * 
   * @see    javax.baja.sys.BBoolean#encode(boolean)
   * @see    javax.baja.sys.BBoolean#make(boolean)
   */
  public static final boolean decode(String s)
  {
    // Matching is case-sensitive, so "True" or " true" are rejected.
    if (s.equals("true")) return true; else
    if (s.equals("false")) return false; else
    throw new IllegalArgumentException("Invalid boolean: " + s);
  }
    
  /**
   * Use the context facets to format a boolean value to a String.
   * Use facet <code>trueText</code> when value is true and <code>falseText</code>
   * when value is false to pattern format the string, otherwise fall back
   * to the lexicon text.
   */
  public static final String toString(boolean value, Context cx)
  {
    // Facets take precedence; only the facet for the current value is consulted, so setting
    // trueText alone leaves false localized.
    if (cx != null)
    {
      if (value)
      {
        BObject facet = cx.getFacet("trueText");
        if (facet != null) 
          return BFormat.format(facet.toString(), null, cx);
      }
      else
      {
        BObject facet = cx.getFacet("falseText");
        if (facet != null) 
          return BFormat.format(facet.toString(), null, cx);
      } 
           
    }
    
    // Fallback text comes from the "baja" lexicon under key "true" or "false".
    return Lexicon.make("baja", cx).getText(value?"true":"false");
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public final Type getType() { return TYPE; }
  
  // ** NOTE locals **
  private BBoolean(boolean value) { this.value = value; } private boolean value;
  BDynamicEnum asDynamic;
  /**
   * TRUE and FALSE must be the only instances; make, decode and equals all rely on that.
   */
  public static final BBoolean TRUE = new BBoolean(true );
  public static final BBoolean FALSE = new BBoolean(false ); public static final BBoolean DEFAULT = FALSE;
  public static final Type TYPE = Sys.loadType(BBoolean.class);
   /**
    * Without isArray the component type of the loaded class is returned, which is null unless
    * typeName names an array class.
    */
   static Class classForName(String typeName, boolean isArray) { try { Class c = Class.forName(typeName); if (!isArray) c = c.getComponentType(); return c;} catch(ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage());  } } static Class booleanClass;
}
