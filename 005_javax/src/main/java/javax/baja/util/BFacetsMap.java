package javax.baja.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFacetsMap provides an immutable map from tags to facets.
 */
public final class BFacetsMap
  extends BSimple
{

////////////////////////////////////////////////////////////////
// Constants and Fields
////////////////////////////////////////////////////////////////

  public static final BFacetsMap NULL = new BFacetsMap(new HashMap());
  public static final BFacetsMap DEFAULT = NULL;
  public static final Type TYPE = Sys.loadType(BFacetsMap.class);

////////////////////////////////////////////////////////////////
// Factories
////////////////////////////////////////////////////////////////

  /**
   * Construct with the specified map.  The map's keys must be
   * Strings and its values must be of type BFacets.
   */
  public static final BFacetsMap make(HashMap map)
  {
    if (map.size() == 0) return NULL;
    String any = (String)map.keySet().iterator().next();
    // Only one entry is checked; other entries' values are not verified here.
    if (!(map.get(any) instanceof BFacets)) throw new IllegalStateException("map entry is not a BFacets");
    // The map is cloned so the caller cannot change this immutable instance afterwards.
    return (BFacetsMap)new BFacetsMap((HashMap)map.clone()).intern();
  }

  /**
   * Make a new map by adding the specified tag to the given facets.
   * The facets are parsed from a string.
   *
   * @see #make(BFacetsMap,String,BFacets)
   */
  public static final BFacetsMap make(BFacetsMap map, String tag, String facets)
    throws IOException
  {
    return make(map, tag, BFacets.make(facets));
  }

  /**
   * Make a new map by adding the specified tag to the given facets.
   * If the tag already exists, its mapping is replaced.
   */
  public static final BFacetsMap make(BFacetsMap map, String tag, BFacets facets)
  {
    // Every factory works on a clone, leaving the source map's content unchanged.
    HashMap list = (HashMap)map.map.clone();
    list.put(tag, facets);
    return (BFacetsMap)new BFacetsMap(list).intern();
  }

  /**
   * Make a new facetsMap from two facetMaps.
   */
  public static final BFacetsMap make(BFacetsMap facetsMap, BFacetsMap facetsMap2)
  {
    HashMap list = (HashMap)facetsMap.map.clone();
    String[] tags = facetsMap2.list();

    for (int i = 0; i < tags.length; i++)
      list.put(tags[i], facetsMap2.get(tags[i]));
    return (BFacetsMap)new BFacetsMap(list).intern();
  }

  /**
   * Make a new map by removing the specified tag.
   * If the tag doesn't exist, the new map has the same content.
   */
  public static final BFacetsMap remove(BFacetsMap map, String tag)
  {
    HashMap list = (HashMap)map.map.clone();
    list.remove(tag);
    return (BFacetsMap)new BFacetsMap(list).intern();
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get the list of tags in the map.
   */
  public final String[] list()
  {
    return (String[])(map.keySet().toArray(new String[map.size()]));
  }

  /**
   * Get the facets for the specified tag.  If the tag
   * is not mapped, then BFacets.NULL is returned.
   */
  public final BFacets get(String tag)
  {
    BFacets facets = (BFacets)map.get(tag);
    if (facets == null) return BFacets.NULL;
    else return facets;
  }

  /**
   * Map is null if empty.
   */
  public final boolean isNull()
  {
    return map.size() == 0;
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  /**
   * Cache and generate a hash code based on
   * the string encoding of this Object.
   */
  public final int hashCode()
  {
    try
    {
      if (hashCode == -1)
        hashCode = encodeToString().hashCode();
      return hashCode;
    }
    catch(Exception e) { return System.identityHashCode(this); }
  }

  /**
   * Equality is base on mapped content.
   */
  public final boolean equals(Object obj)
  {
    if (obj instanceof BFacetsMap)
    {
      BFacetsMap m = (BFacetsMap)obj;
      if (this.map.size() != m.map.size()) return false;
      for(Iterator i = this.map.keySet().iterator(); i.hasNext();)
      {
        String key = (String)i.next();
        // Sizes already match, so checking each of this map's keys against the other covers both;
        // a key absent from the other gives null and fails equality.
        if (!this.map.get(key).equals(m.map.get(key))) return false;
      }
      return true;
    }
    return false;
  }

////////////////////////////////////////////////////////////////
// Simple
////////////////////////////////////////////////////////////////

  public final String toString(Context cx)
  {
    try
    {
      return encodeToString();
    }
    catch (IOException e) { throw new BajaRuntimeException(e); }
  }

  /**
   * Encode as UTF.
   */
  public final void encode(DataOutput out) throws IOException
  {
    out.writeUTF(encodeToString());
  }

  /**
   * Decode from UTF.
   */
  public final BObject decode(DataInput in) throws IOException
  {
    return decodeFromString(in.readUTF());
  }

  /**
   * Encode as string using the format:
   *   {tag=facets;...}
   * Where the leading '{' and trailing '}' are always literals.
   * The equals separates sets of tags and facets which are separated
   * by the SEMICOLON.  Escaping is used on tags and facet strings
   * to escape the following characters:
   *   - \\ - the facets escape character
   *   - ;  - the facets terminator
   *   - =  - the facets separator
   *   - {  - the descriptive literal
   *   - }  - the descriptive literal
   */
  public final String encodeToString() throws IOException
  {
    // The encoding is cached on first use; entry order follows the HashMap's iteration order.
    if (string == null)
    {
      StringBuffer s = new StringBuffer();
      s.append('{');
      for(Iterator i = map.keySet().iterator(); i.hasNext();)
      {
        String tag = (String)i.next();
        BFacets facets = (BFacets)map.get(tag);
        escape(s, tag);
        s.append('=');
        escape(s, facets.encodeToString());
        s.append(';');
      }
      s.append('}');
      string = s.toString();
    }
    return string;
  }

  /**
   * Decode from string.
   */
  public final BObject decodeFromString(String str) throws IOException
  {
    try
    {
      int bra = str.indexOf('{');
      int ket = str.lastIndexOf('}');
      // "{}" or any string with nothing between the braces decodes to the shared NULL map.
      if (bra+1 == ket) return NULL;

      String s = str.substring(bra+1, ket);

      javax.baja.nre.util.Array a = new javax.baja.nre.util.Array(String.class);
      int len = s.length();
      StringBuffer subBuf = new StringBuffer();
      int lastEscape = -1;
      for (int i = 0; i < len; i++)
      {
        int ch = s.charAt(i);
        if (ch == '\\')
        {
          // An escape takes the next character literally; a trailing backslash reads past the end
          // and is reported as invalid input.
          i++;
          subBuf.append(s.charAt(i));
        }
        else if (ch == '=' || ch == ';')
        {
          // Two '=' or two ';' in a row without the other between them mean a missing key or value
          // and are rejected.
          if (ch == lastEscape) throw new Exception();
          lastEscape = ch;
          a.add(subBuf.toString());
          subBuf.setLength(0);
        }
        else
        {
          subBuf.append((char)ch);
        }
      }

      HashMap subMap = new HashMap();
      // Pieces alternate tag, facets; an odd count leaves the last tag without facets and fails as
      // invalid input.
      for (int i = 0; i < a.size(); i+=2)
        subMap.put(a.get(i), BFacets.make((String)a.get(i+1)));
      BFacetsMap facetsMap = (BFacetsMap)new BFacetsMap(subMap).intern();
      // The input text is kept as the cached encoding so encodeToString returns it unchanged.
      facetsMap.string = str;
      return facetsMap;
    }
    catch(Exception e)
    {
      e.printStackTrace();
      // Every failure, including bad facets text, surfaces as an IOException naming the input.
      throw new IOException("Invalid BFacetsMap: " + str);
    }
  }

  private final void escape(StringBuffer s, String orig)
  {
    int n = orig.length();
    for(int i=0; i<n; ++i)
    {
      char c = orig.charAt(i);
      switch(c)
      {
        case '\\': s.append("\\\\"); break;
        case ';':  s.append("\\;");  break;
        case '=':  s.append("\\=");  break;
        case '{':  s.append("\\{");  break;
        case '}':  s.append("\\}");  break;
        default: s.append(c);
      }
    }
  }

////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////

  public final Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  private final void initHashCode()
  {
    hashCode = -1;
  }

  private BFacetsMap(HashMap map)
  {
    initHashCode();
    this.map = map;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private String string;
  private HashMap map;

  /**
   * Cache of hash code.
   */
  private int hashCode;

}
