package javax.baja.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNameMap is general purpose property map.
 * This is an unordered collection of name value property pairs.
 * The name is just a String, and the value is a BFormat.
 * <p/>
 * Use the static make methods to create a BNameMap.
 * Use the other methods to query a BNameMap.
 */
public final class BNameMap
    extends BSimple
{

  ///////////////////////////////////////////////////////////////
  // Convenience
  ///////////////////////////////////////////////////////////////

  /**
   * The shared empty map; make(HashMap) and decodeFromString return this same instance whenever
   * there are no pairs, so an empty map needs no interning.
   */
  public final static BNameMap NULL = new BNameMap(new HashMap());

  public final static BNameMap DEFAULT = NULL;

  ///////////////////////////////////////////////////////////////
  // Factory
  ///////////////////////////////////////////////////////////////

  /**
   * Make from a HashMap of BFormat keyed by String.
   */
  public static final BNameMap make(HashMap map)
  {
    // An empty input short-circuits to NULL before the first key is read, since iterator().next()
    // would throw on an empty map.
    if (map.size() == 0) return NULL;
    // Reading the first value casts it to BFormat, so a map whose values are not BFormat fails
    // here with a ClassCastException before anything is built.
    BFormat format = (BFormat) map.get((String) map.keySet().iterator().next());
    // The caller's map is cloned so later changes to it cannot alter this immutable, interned
    // value.
    return (BNameMap) new BNameMap((HashMap) map.clone()).intern();
  }

  /**
   * Make from an existing map plus an additional name/value pair.
   */
  public static final BNameMap make(BNameMap map, String n, String v)
  {
    return make(map, n, BFormat.make(v));
  }

  /**
   * Make from an existing map plus an additional name/value pair.
   */
  public static final BNameMap make(BNameMap map, String n, BFormat v)
  {
    // Cloning keeps the source map unchanged; an existing name is overwritten by the new value.
    HashMap m = (HashMap) map.map.clone();
    m.put(n, v);
    return (BNameMap) new BNameMap(m).intern();
  }

  /**
   * Make by combining maps.
   */
  public static final BNameMap make(BNameMap a, BNameMap b)
  {
    // Pairs from b are put after a's, so on a duplicate name b's value wins.
    HashMap m = (HashMap) a.map.clone();
    String[] names = b.list();
    for (int i = 0; i < names.length; ++i)
      m.put(names[i], b.get(names[i]));
    return (BNameMap) new BNameMap(m).intern();
  }

  /**
   * Make a new map by removing the specified
   * name from the specified map.  This is a
   * non-destructive operation.
   */
  public static final BNameMap remove(BNameMap map, String n)
  {
    HashMap m = (HashMap) map.map.clone();
    m.remove(n);
    return (BNameMap) new BNameMap(m).intern();
  }

  ///////////////////////////////////////////////////////////////
  // Access
  ///////////////////////////////////////////////////////////////

  /**
   * List the String names in the map.
   */
  public final String[] list()
  {
    return (String[]) map.keySet().toArray(new String[map.size()]);
  }

  /**
   * Get the BFormat value for the given String name.
   * Return null if not mapped.
   */
  public final BFormat get(String n)
  {
    return (BFormat) map.get(n);
  }

  /**
   * Return if this map has no names.
   */
  public final boolean isNull()
  {
    boolean isNull = false;
    if (map.size() == 0) isNull = true;
    return isNull;
  }

  ///////////////////////////////////////////////////////////////
  // Identity
  ///////////////////////////////////////////////////////////////

  /**
   * Get hash code for this object.
   */
  public final int hashCode()
  {
    try
    {
      // The hash is computed lazily from the pairs, whatever their order; -1 marks "not yet
      // computed", so a map whose hash is really -1 is recomputed on every call.
      if (hashCode == -1)
        hashCode = map.hashCode();
      return hashCode;
    }
    catch (Exception e)
    {
      // If hashing throws, identity hashing is used instead, which no longer matches equals for
      // equal maps.
      return System.identityHashCode(this);
    }
  }

  /**
   * Return if this is equal to the specified object.
   */
  public final boolean equals(Object obj)
  {
    if (obj instanceof BNameMap)
    {
      BNameMap that = (BNameMap) obj;

      if (this.map.size() != that.map.size()) return false;

      Iterator i = this.map.keySet().iterator();
      while (i.hasNext())
      {
        String n = (String) i.next();
        // Sizes are already equal, so checking every key of this map against that map covers both
        // directions.
        if (!map.get(n).equals(that.map.get(n))) return false;
      }
      return true;
    }
    return false;
  }

  ///////////////////////////////////////////////////////////////
  // Serialization
  ///////////////////////////////////////////////////////////////

  /**
   * Encode this BNameMap as a String (see decodeFromString).
   */
  public final String toString(Context cx)
  {
    return encodeToString();
  }

  /**
   * Encode this data using Java serialization writeUTF.
   */
  public final void encode(DataOutput out)
    throws IOException
  {
    out.writeUTF(encodeToString());
  }

  /**
   * Decode this data using Java serialization readUTF.
   */
  public final BObject decode(DataInput in)
    throws IOException
  {
    return decodeFromString(in.readUTF());
  }

  /**
   * Encode this BNameMap to a string which is
   * the braces notation of all
   * name/value pairs.  The string is fully escaped
   * unless unnecessary such that the code "{" is
   * used to as the open brace and "}" for the close brace.
   * Opening and closing braces are always included even
   * if the BNameMap is empty.  The value of a name/value
   * pair is composed of the BFormat code string.  All
   * name/value pairs are terminated with a semicolon,
   * including the last.  Example: "{old=temp%;new=Temp:C;}"
   * <p/>
   * See decodeFromString.
   */
  public final String encodeToString()
  {
    // The encoded form is cached; maps are never mutated after construction, so the cache stays
    // valid.
    if (string == null)
    {
      StringBuffer s = new StringBuffer();
      s.append('{');
      // HashMap iteration order is unspecified, so two equal maps can encode to different strings.
      for (Iterator i = map.keySet().iterator(); i.hasNext(); )
      {
        String name = (String) i.next();
        BFormat format = (BFormat) map.get(name);
        escape(s, name);
        s.append('=');
        escape(s, format.getFormat());
        s.append(';');
      }
      s.append('}');
      string = s.toString();
    }
    return string;
  }

  /**
   * Decode a string created with encodeToString.
   *
   * @see #encodeToString
   */
  public final BObject decodeFromString(String s)
    throws IOException
  {
    try
    {
      // strip leading/trailing braces
      int open = s.indexOf('{');
      int close = s.lastIndexOf('}');
      // "{}" decodes to the shared NULL instance.
      if (open + 1 == close)
        return NULL;
      String body = s.substring(open + 1, close);

      javax.baja.nre.util.Array array = new javax.baja.nre.util.Array(stringClass == null
                                ? (stringClass = loadClass("[Ljava.lang.String;", false))
                                : stringClass);
      int len = body.length();
      StringBuffer b = new StringBuffer();
      // Starting at ';' makes a leading ';' or a name ended by ';' instead of '=' an error, as is
      // any run like "==" or ";;".
      char last = ';';
      for (int i = 0; i < len; ++i)
      {
        char c = body.charAt(i);
        switch (c)
        {
          case '\\':
            // A trailing lone backslash makes charAt run past the end; the exception becomes the
            // IOException below.
            c = body.charAt(++i);
            b.append(c);
            break;

          case '=':
          case ';':
            if (c == last) throw new Exception();
            last = c;
            // Tokens alternate name, value; every value must end with ';', since text after the
            // last ';' is discarded.
            array.add(b.toString());
            b.setLength(0);
            break;

          default:
            b.append(c);
            break;
        }
      }

      HashMap map = new HashMap();
      // With an odd token count, get(i + 1) fails and is reported as an invalid map.
      for (int i = 0; i < array.size(); i += 2)
      {
        String n = (String) array.get(i);
        BFormat f = BFormat.make((String) array.get(i + 1));
        map.put(n, f);
      }
      BNameMap decoded = new BNameMap(map);
      BNameMap bm = (BNameMap) decoded.intern();
      // A new instance caches the input as given rather than a re-encoding, so toString returns
      // the decoded text unchanged; an already interned instance keeps its own text.
      if (bm == decoded) bm.string = s;
      return bm;
    }
    catch (Exception e)
    {
    }
    // Every parse failure, including malformed escapes and bad formats, is reported as this one
    // IOException.
    throw new IOException("Invalid BNameMap: " + s);
  }

  /**
   * Backslash-escapes the four delimiter characters and backslash itself so decodeFromString can
   * split names from values.
   */
  private final void escape(StringBuffer out, String s)
  {
    for (int i = 0, len = s.length(); i < len; ++i)
    {
      char c = s.charAt(i);
      switch (c)
      {
        case '=':
          out.append("\\=");
          break;
        case ';':
          out.append("\\;");
          break;
        case '{':
          out.append("\\{");
          break;
        case '}':
          out.append("\\}");
          break;
        case '\\':
          out.append("\\\\");
          break;
        default:
          out.append(c);
      }
    }
  }

  ///////////////////////////////////////////////////////////////
  // TYPE
  ///////////////////////////////////////////////////////////////

  /**
   * Get the Type for BNameMap.
   */
  public final Type getType()
  {
    return TYPE;
  }

  /**
   * Static Type reference.
   */
  public static final Type TYPE;

  static
  {
    TYPE = Sys.loadType(BNameMap.class);
  }

  static Class loadClass(String className, boolean useCurrent)
  {
    try
    {
      Class theClass = Class.forName(className);
      // The class is looked up through its array type, so the component type is taken back out
      // unless useCurrent is true.
      if (!useCurrent) theClass = theClass.getComponentType();
      return theClass;
    }
    catch (ClassNotFoundException x)
    {
      String msg = x.getMessage();
      throw new NoClassDefFoundError(msg);
    }
  }

  ///////////////////////////////////////////////////////////////
  // Attributes
  ///////////////////////////////////////////////////////////////

  static Class stringClass;  // load when first used

  /**
   * Null until encodeToString or decodeFromString fills it.
   */
  private String string; // cached encoded form, fully escaped
  private HashMap map;

  ///////////////////////////////////////////////////////////////
  // Constructor
  ///////////////////////////////////////////////////////////////

  private BNameMap(HashMap m)
  {
    // Marks the hash as not yet computed; hashCode fills it on first use.
    resetHashCode();
    map = m;
  }

  private int hashCode;

  private void resetHashCode()
  {
    hashCode = -1;
  }
}
