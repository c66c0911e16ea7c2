package javax.baja.sys;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.baja.data.BIDataValue;
import javax.baja.data.DataUtil;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.Array;
import javax.baja.util.IntHashMap;
import javax.baja.units.BUnit;
import javax.baja.user.BUser;

/**
 * BFacets is used to define meta-data such as
 * min, max, units, precision, etc.
 * <p>
 * BFacets is an immutable collection of name-value pairs.
 */
public final class BFacets extends BSimple
  implements Context
{                   
////////////////////////////////////////////////////////////////
// Common facet keys  
////////////////////////////////////////////////////////////////

  /** The min numeric constraint */
  public static final String MIN = "min";

  /** The max numeric constraint */ 
  public static final String MAX = "max";

  /** The trueText boolean constraint */
  public static final String TRUE_TEXT = "trueText";

  /** The falseText boolean constraint */
  public static final String FALSE_TEXT = "falseText";
  
  /** The precision number of digits to display after the 
      decimal point */
  public static final String PRECISION = "precision";

  /** The units to display */  
  public static final String UNITS = "units";

  /** The radix to use for displaying a number */  
  public static final String RADIX = "radix";

  /** The enum range to use */  
  public static final String RANGE = "range";
      
  /** Condition to show the date portion of a timestamp */
  public static final String SHOW_DATE = "showDate";

  /** Condition to show the time portion of a timestamp */
  public static final String SHOW_TIME = "showTime";

  /** Condition to show the second portion of a timestamp */
  public static final String SHOW_SECONDS = "showSeconds";

  /** Condition to show the millisecond portion of a timestamp */
  public static final String SHOW_MILLISECONDS = "showMilliseconds";

  /** Condition to show the time zone portion of a timestamp */
  public static final String SHOW_TIME_ZONE = "showTimeZone";
  
  /** The TimeZone for a baja Date */
  public static final String TIME_ZONE = "TimeZone";
  
  /** Condition whether text is multi-line or single-line*/
  public static final String MULTI_LINE = "multiLine";

  /** Maximum number of character that can be entered */
  public static final String FIELD_WIDTH = "fieldWidth";

  /** Condition related to whether the value can be null */
  public static final String ALLOW_NULL = "allowNull";
  
  /** Indicates whether to relativize the ord (default is true) */
  public static final String ORD_RELATIVIZE = "ordRelativize";
  
  /** Slot that specifies Field Editor to be used with this component. */
  public static final String FIELD_EDITOR = "fieldEditor";
  
  /** Slot that specifies Inplace Editor to be used with this component. */
  public static final String INPLACE_EDITOR = "inplaceEditor";
  
  /** Slot that specifies specialized editor to be used with this component. */
  public static final String CELL_EDITOR = "cellEditor";

  /**
   * Slot that indicates the Type of the target slot. This value will be set
   * on the BLink of a property pane.  It can used by the Set Link editor to display the
   * correct facet editor.
   */
  public static final String TARGET_TYPE = "targetType";

  /**
   * Slot that indicates the Unit being converted to on a history chart. It is set as a
   * facet on the BUnitConversion object in BUnitConversionOverride used by BChartModel.
   */
  public static final String UNIT_CONVERSION = "unitConversion";
  
  /**
   * Optional facet which limits what realms the editors
   * need to check when looping through the reverse 
   * dependency map.
   */
  public static final String REALMS = "realms";

  /**
   * Optional facet which controls whether units are shown
   * as part of encoding numeric facets for display. 
   * Defaults to true if not present.
   */
  public static final String SHOW_UNITS = "showUnits";

  /**
   * Optional facet which controls whether separators (commas) are shown
   * as part of encoding numeric facets for display. 
   * Defaults to true if not present.
   */
  public static final String SHOW_SEPARATORS = "showSeparators";

  /**
   * Optional facet which controls whether a sign (+/-) is shown
   * in front of a numeric value
   * Defaults to false if not present.
   */
  public static final String FORCE_SIGN = "forceSign";
  
  /**
   * Optional facet which sets the duration for capping the operator override by a value.
   * Defaults to null key if not present
   */
  public static final String MAX_OVERRIDE_DURATION = "maxOverrideDuration";
    
////////////////////////////////////////////////////////////////
// Well-Known Values
////////////////////////////////////////////////////////////////
  
  private static final String[] BOOLEAN_KEYS = new String[]
  { 
    TRUE_TEXT, FALSE_TEXT 
  };

  private static final BString TRUE_STRING = BString.make("true");
  private static final BString FALSE_STRING = BString.make("false");  

  /**
   * A boolean facet with true/false text.
   */
  public static final BFacets makeBoolean(BString trueText, BString falseText)
  {   
    return factory(BOOLEAN_KEYS, new BIDataValue[] { trueText, falseText });  
  }
  
  /**
   * A boolean facet with true/false text.
   */
  public static final BFacets makeBoolean(String trueText, String falseText)
  {   
    return makeBoolean(BString.make(trueText), BString.make(falseText));  
  }
  
  /**
   * A boolean facet with "true" and "false" text
   */
  public static final BFacets makeBoolean() { return makeBoolean(TRUE_STRING, FALSE_STRING); }  

  private static final String[] NUMERIC_KEYS = new String[]
  { 
    UNITS, PRECISION, MIN, MAX 
  };
  
  /**
   * A numeric facet with units, min, and max.
   */
  public static final BFacets makeNumeric(BUnit units, BInteger precision,
                                          BNumber min, BNumber max)
  {
    // Null units become BUnit.NULL, so the UNITS entry is always present.
    if (units == null) units = BUnit.NULL;
    return factory(NUMERIC_KEYS, new BIDataValue[] { units, precision, min, max });  
  }
                        
  /**
   * A numeric facet with null units, 1 precision digit, 
   * and unconstrained range.
   */                        
  public static final BFacets makeNumeric()
  {  
    // Infinite bounds stand for an unconstrained range, with precision 1.
    return makeNumeric(null, BInteger.make(1), BDouble.NEGATIVE_INFINITY, BDouble.POSITIVE_INFINITY);  
  }  
  
  /**
   * A numeric facet with null units, the specified precision, 
   * and unconstrained range.
   */
  public static final BFacets makeNumeric(int precision)
  {
    return makeNumeric(null, BInteger.make(precision), BDouble.NEGATIVE_INFINITY, BDouble.POSITIVE_INFINITY);
  }
  
  /**
   * A numeric facet with the specified units, precision, 
   * and unconstrained range.
   */
  public static final BFacets makeNumeric(BUnit units, int precision)
  {
    return makeNumeric(units, BInteger.make(precision), BDouble.NEGATIVE_INFINITY, BDouble.POSITIVE_INFINITY);
  }

  /**
   * A numeric facet with the specified units, 1 precision
   * digit, and specified range.
   */
  public static final BFacets makeNumeric(BUnit units, BNumber min, BNumber max)
  {
    return makeNumeric(units, BInteger.make(1), min, max);
  }
  
  /**
   * A numeric facet with the specified units, precision, and range.
   */
  public static final BFacets makeNumeric(BUnit units, int precision, double min, double max)
  {
    return makeNumeric(units, BInteger.make(precision), BDouble.make(min), BDouble.make(max));
  }
  
////////////////////////////////////////////////////////////////
// Int
////////////////////////////////////////////////////////////////

  private static final String[] INT_KEYS = new String[]
  { 
    UNITS, MIN, MAX, RADIX 
  };

  /**
   * A integer facet with units, min, and max.
   */
  public static final BFacets makeInt(BUnit units, int min, int max, int radix)
  {
    if (units == null) units = BUnit.NULL;
    return factory(INT_KEYS, new BIDataValue[] { units, BInteger.make(min), BInteger.make(max), BInteger.make(radix) });  
  }
  
  /**
   * A integer facet with base 10 encoding.
   */
  public static final BFacets makeInt(BUnit units, int min, int max) { return makeInt(units, min, max, 10); }

  /**
   * A integer facet with full int range.
   */
  public static final BFacets makeInt(BUnit units) { return makeInt(units, Integer.MIN_VALUE, Integer.MAX_VALUE, 10); }

  /**
   * A integer facet with null units and base 10 encoding.
   */
  public static final BFacets makeInt(int min, int max) { return makeInt(null, min, max, 10); }

  /**
   * A integer facet with null units, full int range, 
   * and base 10 encoding.
   */
  public static final BFacets makeInt() { return makeInt(null, Integer.MIN_VALUE, Integer.MAX_VALUE, 10); }

////////////////////////////////////////////////////////////////
// Enum
////////////////////////////////////////////////////////////////

  private static final String[] ENUM_KEYS = new String[]
  { 
    RANGE
  };
  
  /**
   * An enum facet with the specified range of values.
   */
  public static final BFacets makeEnum(BEnumRange range)
  {
    if (range == null) range = BEnumRange.NULL;
    if (range.asFacets == null) range.asFacets = factory(ENUM_KEYS, new BIDataValue[] { range });
    return range.asFacets;
  }
  
  /**
   * An enum facet with null range (meaning all the ranges
   * statically defined for an enumeration are used as is).
   */
  public static final BFacets makeEnum() { return makeEnum(null); }

////////////////////////////////////////////////////////////////
// Generic Factories
////////////////////////////////////////////////////////////////

  /**
   * Create a single value facet.
   */
  public static final BFacets make(String name0, boolean val0)
  {
    return make(name0, BBoolean.make(val0));  
  }
                     
  /**
   * Create a single value facet.
   */
  public static final BFacets make(String name0, int val0)
  {
    return make(name0, (BIDataValue)BInteger.make(val0));  
  }

  /**
   * Create a single value facet.
   */
  public static final BFacets make(String name0, long val0)
  {
    return make(name0, (BIDataValue)BLong.make(val0));  
  }                   
    
  /**
   * Create a single value facet.
   */
  public static final BFacets make(String name0, String val0)
  {
    return make(name0, (BIDataValue)BString.make(val0));  
  }                     

  /**
   * Create a single value facet.
   */
  public static final BFacets make(String name0, BIDataValue val0)
  {
    // A RANGE entry holding a BEnumRange goes to makeEnum, so it uses the range's cached facets
    // and skips the name and null checks below.
    if (name0.equals(BFacets.RANGE) && val0 instanceof BEnumRange) return makeEnum((BEnumRange)val0);  
    
    SlotPath.verifyValidName(name0);
    verifyValue(val0);
    return factory(new String[] { name0 }, new BIDataValue[] { val0 });  
  }

  /**
   * Create a double value facet.
   */
  public static final BFacets make(String name0, BIDataValue val0, String name1, BIDataValue val1)
  {
    SlotPath.verifyValidName(name0); verifyValue(val0);
    SlotPath.verifyValidName(name1); verifyValue(val1);
    return factory(new String[] { name0, name1 }, new BIDataValue[] { val0, val1 });  
  }
  
  /**
   * Create a triple value facet.
   */
  public static final BFacets make(String name0, BIDataValue val0,
                                   String name1, BIDataValue val1,
                                   String name2, BIDataValue val2)
  {
    SlotPath.verifyValidName(name0); verifyValue(val0);
    SlotPath.verifyValidName(name1); verifyValue(val1);
    SlotPath.verifyValidName(name2); verifyValue(val2);
    return factory(new String[] { name0, name1, name2 }, new BIDataValue[] { val0, val1, val2 });  
  }
  
  /**
   * Parse the encoded facet string.  This is equivalent to 
   * the decodeFromString method.
   */
  public static final BFacets make(String s)
    throws IOException
  {
    return (BFacets)DEFAULT.decodeFromString(s);
  }

  /**
   * Parse the encoded facet string.  This is equivalent to 
   * the decodeFromString method.  If there is at error parsing
   * the facets then NULL is returned.
   */
  public static final BFacets tryMake(String s)
  {
    // Any parse failure gives NULL, so an empty result cannot be told apart from bad input.
    try { return make(s); }
    catch(IOException e) { return NULL; }
  }

  /**
   * Make from name/value map.
   */
  @SuppressWarnings("unchecked")
  public static final BFacets make(final Map map)
  {
    final int size = map.size();
    // An empty map returns the shared NULL constant instead of building a new instance.
    if (size == 0) return BFacets.NULL;
    String[]      names = new String[size];
    BIDataValue[] values = new BIDataValue[size];
    Set<String> keys = map.keySet();
    int n = 0;
    for(String name : keys)
    {
      SlotPath.verifyValidName(name); 
      BIDataValue val = (BIDataValue)map.get(name); verifyValue(val);
      names[n] = name;
      values[n] = val;
      n++;
    }
    return factory(names, values);
  }

  /**
   * Make from parallel arrays of names and values.
   */
  public static final BFacets make(String[] names, BIDataValue[] values)
  {
    if (names.length != values.length) throw new IllegalArgumentException();
    for (int i = 0; i < values.length; i++) { SlotPath.verifyValidName(names[i]); verifyValue(values[i]); }
    // The clones keep later edits to the caller's arrays from reaching the interned instance.
    return factory(names.clone(), values.clone());
  }

  /**
   * Make from another set of facets adding or overriding
   * with the name, value pair.
   */
  public static final BFacets make(final BFacets other, final String name, final BIDataValue val)
  {
    SlotPath.verifyValidName(name); verifyValue(val); 
    final int index = other.indexOf(name);
    if (index >= 0)
    {
      // If the value is unchanged, the original instance is returned; otherwise only the values
      // array is cloned and the key array is shared with the other facets.
      if (other.values[index].equals(val)) return other;
      final BIDataValue[] values = other.values.clone();
      values[index] = val;
      return factory(other.keys, values);
    }
    else
    {              
      final int oldLen = other.keys.length;
      final int newLen = oldLen + 1;
      final String[]      names  = new String[newLen];
      final BIDataValue[] values = new BIDataValue[newLen];
      System.arraycopy(other.keys, 0, names, 0, oldLen);
      System.arraycopy(other.values, 0, values, 0, oldLen);
      names[oldLen] = name;
      values[oldLen] = val;
      return factory(names, values);
    }
  }

  /**
   * Make from another set of facets removing the specified name.
   */
  public static final BFacets makeRemove(final BFacets other, final String name)
  {
    final int index = other.indexOf(name);
    if (index < 0) return other;
    // Removing the only key returns the shared NULL constant.
    if (other.keys.length == 1) return NULL;
    final int oldLen = other.keys.length;
    final int newLen = oldLen - 1;
    final String[]      names  = new String[newLen];
    final BIDataValue[] values = new BIDataValue[newLen];
    System.arraycopy(other.keys, 0, names, 0, index);
    // Example: with 4 keys and index 1, the copy moves the 2 entries from 2 and 3 down into slots
    // 1 and 2.
    System.arraycopy(other.keys, index+1, names, index, oldLen-index-1);
    System.arraycopy(other.values, 0, values, 0, index);
    System.arraycopy(other.values, index+1, values, index, oldLen-index-1);
    return factory(names, values);
  }
  
  /**
   * Make from another set of facets removing the specified names.
   */
  public static final BFacets makeRemove(final BFacets other, final String[] names)
  {
    // When the source is empty, nothing can be removed, so NULL is returned directly.
    if (other.keys.length == 0) return NULL;
    
    IntHashMap indexes = new IntHashMap();
      
    for (int i = 0; i < names.length; i++)
    {
      final int index = other.indexOf(names[i]);
      // Indexes go into a map, so a name listed twice is only counted once in newLen.
      if (index >= 0) indexes.put(index, names[i]);
    }

    // When none of the names are present, the original instance is returned unchanged.
    if (indexes.isEmpty()) return other;
    
    final int oldLen = other.keys.length;
    final int newLen = oldLen - indexes.size();
    final String[]      newNames  = new String[newLen];
    final BIDataValue[] newValues = new BIDataValue[newLen];
    
    int n = 0;
    for(int i = 0; i < oldLen; i++)
    {
      if (indexes.get(i) == null) 
      { 
        newNames[n] = other.keys[i]; 
        newValues[n] = other.values[i]; 
        n++; 
      }
    }
               
    return factory(newNames, newValues);
  }  

  /**
   * Make from another set of facets overriding or adding
   * any properties defined in b.
   */
  public static final BFacets make(BFacets a, BFacets b)
  {
    // A null or empty argument gives back the other side unchanged, or the NULL constant if both
    // are missing.
    if (a == null || a.isNull())
    {
      if (b == null) return NULL;
      return b;
    }
    if (b == null || b.isNull()) return (a == null) ? NULL : a;

    // The arrays are sized for the worst case, where no keys are shared, and are trimmed below
    // once overlaps are known. Example: 3 keys in a and 2 in b, one of them shared, gives arrays
    // of 5 trimmed to 4.
    int newLen = a.keys.length + b.keys.length;
    String[]      names  = new String[newLen];
    BIDataValue[] values = new BIDataValue[newLen];
    System.arraycopy(a.keys, 0, names, 0, a.keys.length);
    System.arraycopy(a.values, 0, values, 0, a.values.length);
    newLen = a.keys.length;
    for(int i = 0; i < b.keys.length; i++)
    {
      String    n = b.keys[i];
      BIDataValue v = b.values[i];
      int index = a.indexOf(n);
      if (index == -1)
      {
        names[newLen] = n;
        values[newLen++] = v;
      }
      else
      {
        // When a key exists in both, b's value replaces a's at a's position, so key order follows
        // a and then b's new keys.
        values[index] = v;
      }
    }
    if (newLen != names.length)
    {
      String[]      names2  = new String[newLen];
      BIDataValue[] values2 = new BIDataValue[newLen];
      System.arraycopy(names, 0, names2, 0, newLen);
      System.arraycopy(values, 0, values2, 0, newLen);
      return factory(names2, values2);
    }
    else
    {
      return factory(names, values);
    }
  }
  
  /**
   * Return facets as-is if not null or NULL.
   */
  public static final BFacets make(BFacets src)
  {
    if (src == null) return NULL;
    return src;
  }
  
  /**
   * Make facets with a pickle.
   */
  public static final BFacets makePickle(final BFacets src, final Object pickle)
  {
    // The copy bypasses interning and keeps the source's cached encoding, so the pickle stays on
    // this one instance and is never shared through the intern table.
    final BFacets copy    = new BFacets(src.keys, src.values, src.encodeStr);
    copy.pickle   = pickle;
    return copy;
  }
  
  /**
   * Factory of interned BFacets.
   */
  private static final BFacets factory(String[] keys, BIDataValue[] vals)
  {                   
    // Every factory path interns, so equal facets made from equal arrays can share one instance;
    // the arrays passed in are kept as-is, never copied, and callers must not change them
    // afterwards.
    return (BFacets)new BFacets(keys, vals, null).intern();
  }

  /**
   * Encode the facets into a string.
   */
  private static final String encode(String[] names, BIDataValue[] values)
  {                   
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < names.length; i++)
    {
      String name = names[i]; 
      // Each value is assumed to be a BObject; DataUtil.marshal gives the text after '=', and any
      // failure becomes an unchecked BajaRuntimeException.
      BObject val  = (BObject)values[i];      
      if (i > 0) buf.append('|');
      try {                                 
        buf.append(name).append('=').append(DataUtil.marshal(val));
      } 
      catch(Exception e) 
      {
        throw new BajaRuntimeException(e); 
      }
    } 
    return buf.toString();  
  }

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  /**
   * Clone the name array for this fact.
   * Developers don't typically this on reflection.
   *
   * @return An array of the slot names in the BFacet.
   */
  public final String[] list() { return keys.clone(); }

  /**
   * Get the slot index for the given name.
   */
  private final int indexOf(String name)
  {
    for(int i=0; i<keys.length; ++i)
      if (keys[i].equals(name)) return i;
    return -1;
  }

  /**
   * Get a property by name.
   *
   * @return The named property or null.
   */
  public final BObject get(String name)
  {
    for(int i=0; i<keys.length; ++i)
      if (keys[i].equals(name)) return (BObject)values[i];
    return null;
  }

  /**
   * Get a property by name or default value.
   *
   * @return The named property or defaultVal.
   */
  public final BObject get(String name, BObject defaultVal)
  {
    for(int i=0; i<keys.length; ++i)
      if (keys[i].equals(name)) return (BObject)values[i];
    return defaultVal;
  }

  /**
   * Get a boolean property by name or default value.
   * If the facet is not defined, of a type other
   * than BBoolean then the defaultVal is returned.
   */
  public final boolean getb(String name, boolean def)
  {
    Object val = get(name);
    if (val instanceof BBoolean)
      return ((BBoolean)val).getBoolean();
    return def;
  }

  /**
   * Get a int property by name or default value.
   * If the facet is not defined, of a type other
   * than BNumber or BEnum then the defaultVal 
   * is returned.
   */
  public final int geti(String name, int def)
  {
    // Numbers and enum ordinals are both accepted; any other type, or a missing key, gives the
    // default.
    Object val = get(name);
    if (val instanceof BNumber)
      return ((BNumber)val).getInt();
    if (val instanceof BEnum)
      return ((BEnum)val).getOrdinal();
    return def;
  }

  /**
   * Get a long property by name or default value.
   * If the facet is not defined, of a type other
   * than BNumber or BEnum then the defaultVal 
   * is returned.
   */
  public final long getl(String name, long def)
  {
    Object val = get(name);
    if (val instanceof BNumber)
      return ((BNumber)val).getLong();
    if (val instanceof BEnum)
      return ((BEnum)val).getOrdinal();
    return def;
  }

  /**
   * Get a float property by name or default value.
   * If the facet is not defined, of a type other
   * than BNumber then the defaultVal 
   * is returned.
   */
  public final float getf(String name, float def)
  {
    Object val = get(name);
    if (val instanceof BNumber)
      return ((BNumber)val).getFloat();
    return def;
  }

  /**
   * Get a double property by name or default value.
   * If the facet is not defined, of a type other
   * than BNumber then the defaultVal 
   * is returned.
   */
  public final double getd(String name, double def)
  {
    Object val = get(name);
    if (val instanceof BNumber)
      return ((BNumber)val).getDouble();
    return def;
  }

  /**
   * Get a string property by name or default value.
   * If the facet is not defined,  then the defaultVal 
   * is returned.
   * @param name 
   * @param def default if the facet does not exist
   * @return string facet value
   */
  public final String gets(String name, String def)
  {
    Object val = get(name);
    if (val == null) return def;
    // Values that are not strings are turned into text with toString, not left out.
    return val.toString();
  }

////////////////////////////////////////////////////////////////
// Context
////////////////////////////////////////////////////////////////

  /**
   * Always return null for the base context.
   */
  public final Context getBase()
  {   
    return null; 
  }

  /**
   * Always return null.
   */
  public final BUser getUser() { return null; }

  /**
   * Get a proeprty by name.  If not defined return null.
   */
  public final BObject getFacet(String name) { return get(name); }

  /**
   * Get the language for resolving resource values.
   */
  public final String getLanguage() { return Sys.getLanguage(); }
  
  /**
   * Get the set of facets.  This is equivalent to cast this 
   * instance to BFacets.  This method never returns null.
   */
  public final BFacets getFacets() { return this; }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  /**
   * Return true if this is an empty collection of name/value 
   * pairs.
   */
  public final boolean isNull()
  {
    boolean isnull = false;
    if (keys.length == 0) isnull = true;
    return isnull;
  }

  /** 
   * Two instances of BFacet are equal if one contains the same
   * set of properties as the other using equals comparison.
   */
  public final boolean equals(Object obj)
  {
    if (!(obj instanceof BFacets)) return false;
    BFacets a = (BFacets)this;
    BFacets b = (BFacets)obj;
    
    // Keys are compared by lookup rather than position, so the same pairs in a different order are
    // still equal; the length check plus the lookups make this a two-way match as long as neither
    // side has duplicate keys.
    if (a.keys.length != b.keys.length) return false;

    for(int i=0; i<a.keys.length; ++i)
    {
      String    name = a.keys[i];
      BObject val0  = a.get(name);
      BObject val1  = b.get(name);
      if (val1 == null) return false;
      if (val0.equals(val1) == false) return false;
    }
    
    return true;
  }
  
  /** 
   * Return a display string for this component.
   * The display string has the format;
   * <pre>
   *   name0=val0,name1=val1,...
   * </pre>
   *
   * @return Display string for this component.
   */
  public final String toString(Context cx)
  {        
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < keys.length; i++) 
    { 
      if (i > 0) buf.append(',');
      String name = keys[i];           
      BIDataValue val  = values[i];                  

      buf.append(name).append('=').append(val.toString(cx)); 
    }
    return buf.toString();
  }
  
  /**
   * Return the hash code of the encoded string.
   */
  public final int hashCode() { 
    try 
    {
      return encodeToString().hashCode(); 
    } 
    catch (Exception e) 
    { 
      // If encoding fails, the identity hash keeps hashCode from throwing, but such an instance no
      // longer hashes like other instances it equals.
      return System.identityHashCode(this); 
    }
  }

  
////////////////////////////////////////////////////////////////
// Persistence
////////////////////////////////////////////////////////////////

  /**
   * Saving facets is implemented by saving the encoded string.
   */
  public final void encode(DataOutput out)
    throws IOException
  {          
    out.writeUTF(encodeToString());
  }

  /**
   * The decode method is implemented by decoding the string as multiple objects.
   */
  public final BObject decode(DataInput in)
    throws IOException
  {   
    return decodeFromString(in.readUTF());
  }       

  /**
   * convert to a data value. 
   */
  public final BIDataValue toDataValue()
  {
    try {
      return BString.make(encodeToString());
    } catch (Exception ex) {
      ex.printStackTrace();
      // If encoding fails, this falls back to the display form, which uses ',' separators and
      // cannot be parsed back with decodeFromString.
      return BString.make(toString());
    }
  }
  
  /**
   * Encode to a string. 
   */
  public final String encodeToString()
    throws IOException
  {    
    // The encoded string is built once and cached; hashCode, encode and toDataValue all go through
    // here, so equal facets give equal hash codes only when they encode the same way.
    if (encodeStr == null) encodeStr = encode(keys, values);
    return encodeStr;
  }

  /**
   * Decode from a string. 
   */
  public final BObject decodeFromString(String s)
    throws IOException
  {                                              
    // Both null and empty input decode to the NULL constant instead of an empty instance.
    if (s == null || s.length() == 0) return NULL;
    try {
      ArrayList<String> names = new ArrayList<String>();
      ArrayList<BObject> values = new ArrayList<BObject>();
      
      // Pairs are split on '|', the same separator encode writes between pairs; the name is
      // everything before the first '='. A token with no '=' makes substring throw, and that error
      // surfaces as an IOException.
      StringTokenizer st = new StringTokenizer(s, "|");
      while(st.hasMoreTokens())
      {
        String next = st.nextToken();
        int eq = next.indexOf('=');
        String name = next.substring(0, eq);
        SlotPath.verifyValidName(name);
        BObject val = DataUtil.unmarshal(next.substring(eq+1));
        names.add(name);
        values.add(val);
      }
      return names.size() == 0 ? NULL : factory(names.toArray(new String[names.size()]), 
                                                values.toArray(new BIDataValue[values.size()]));
    } 
    catch (IOException e) { throw e; }
    catch (Exception e) 
    {  
      e.printStackTrace();
      // Unmarshal and name failures are wrapped as IOException, so callers such as tryMake only
      // need to catch that one type.
      throw new IOException(e.toString()); 
    }
  }                                     

  /**
   * This check is necessary because data value has to always be a data value.
   */
  private static final void verifyValue(BIDataValue val)
  {
    if (val == null) throw new NullPointerException();
  }

  /**
   * Context pickle.
   */
  public final Object getPickle() { return pickle; }

  /**
   * Context pickle.
   */
  public final void setPickle(Object pickle) { this.pickle = pickle; }

////////////////////////////////////////////////////////////////
// Dispatch
////////////////////////////////////////////////////////////////

  /**
   * Framework dispatch method.
   */
  public final Object fw(int id, 
                                       Object a, 
                                       Object b, 
                                       Object c, 
                                       Object d)
  {
    // report whether any key excluded from interning is present
    if (id == 116)
    {
      // Returns Boolean.TRUE when any key on the no-intern list is present, otherwise null; with
      // interning disabled by the system property, the list stays empty and this always returns
      // null.
      for (int i = 0; i < noInternFacetKeys.size(); i++)
      {
        if (get((String) noInternFacetKeys.get(i)) != null) return Boolean.TRUE;
      }
      return null;
    }
    else
      return super.fw(id, a, b, c, d);
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  /**
   * Get the type for this object.
   */
  public final Type getType() { return TYPE; }

  /**
   * Load a class by name, or its component type.
   */
  static Class classFor(String className, boolean componentType)
  { 
    try { 
      Class c = Class.forName(className);
      // When componentType is false, the component type of the loaded class is returned, which is
      // null unless the class is an array type.
      if (!componentType) c = c.getComponentType();
      return c;
    } 
    catch(ClassNotFoundException e) 
    { 
      throw new NoClassDefFoundError(e.getMessage()); 
    }
  }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  /**
   * Construction with parallel arrays of names and values.
   */
  private BFacets(String[] keys, BIDataValue[] values, final String encodeStr)
  {
    this.keys = keys;
    this.values = values;
    this.encodeStr = encodeStr;
  }
               
  /**
   * Constant for no facets.
   */
  public static final BFacets NULL = factory(new String[0], new BIDataValue[0]);                        

  /**
   * Default is NULL.
   */
  public static final BFacets DEFAULT = NULL;   

  public static final Type TYPE;
  static { TYPE = Sys.loadType(BFacets.class); }    

  /**
   * Set to "true" to disable interning.
   */
  private static final boolean internDisabled = Boolean.getBoolean("niagara.intern.disabled");

  /**
   * List of semi-colon separated facet keys that should be excluded
   * from being interned
   */
  private static final String defaultExcludedFacetKeys = "sourceName;historyId;lastTimestamp;firstTimestamp;startTime;endTime;foxSessionId;historyCursorPreRec;historyCursorPostRec";

  /**
   * List of facet keys that should not be interned.
   */
  private static final Array<String> noInternFacetKeys = new Array<String>(String.class);
  static
  {
    // add facet keys to the exclusion list
    if (!internDisabled)
    {
      // The excluded keys come from a system property split on ';', falling back to the built-in
      // list, and are only read when interning is enabled.
      String test = System.getProperty("niagara.intern.excludedFacetKeys", defaultExcludedFacetKeys);
      if (test != null)
      {
        StringTokenizer st = new StringTokenizer(test, ";");
        while(st.hasMoreTokens())
          try { noInternFacetKeys.add(st.nextToken()); } catch (Exception e) { e.printStackTrace(); }
      }
    }
  }

  private String[] keys;
  private BIDataValue[] values;
  private String encodeStr;
  private Object pickle;
  
}
