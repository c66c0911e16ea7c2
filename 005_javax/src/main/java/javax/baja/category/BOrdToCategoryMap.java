package javax.baja.category;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BOrdToCategoryMap assigns category masks to objects which are
 * not components (files, spy pages, ...) by their ord.  It is
 * immutable: setCategoryMask returns a new map.
 */
public final class BOrdToCategoryMap
  extends BSimple
{

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  public static final BOrdToCategoryMap NULL = new BOrdToCategoryMap(new TreeMap());

  /**
   * The default is the single empty map.
   */
  public static final BOrdToCategoryMap DEFAULT = NULL;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOrdToCategoryMap.class);

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public int size() { return map.size(); }

  /**
   * Empty and null are the same: make returns NULL for every empty map.
   */
  public boolean isNull() { return map.size() == 0; }

  /**
   * Get the ords which have a mask, sorted by their string form.
   */
  public BOrd[] getOrds()
  {
    BOrd[] ords = new BOrd[map.size()];
    int i = 0;
    for (Iterator it = map.keySet().iterator(); it.hasNext(); )
      ords[i++] = BOrd.make((String)it.next());
    return ords;
  }

  /**
   * Get the mask assigned to exactly this ord, or null if none.
   */
  public BCategoryMask getCategoryMask(BOrd ord)
  {
    // The match is on the exact string form; an ord written differently does not match.
    return (BCategoryMask)map.get(ord.toString());
  }

  /**
   * Get the mask assigned to this ord, or else to its nearest
   * ancestor by path ("file:^a/b/c" inherits from "file:^a/b"
   * and "file:^a"), or null if none applies.
   */
  public BCategoryMask getAppliedCategoryMask(BOrd ord)
  {
    String s = ord.toString();
    while (true)
    {
      BCategoryMask mask = (BCategoryMask)map.get(s);
      // A NULL mask counts as absent, so the search goes on to the parent.
      if (mask != null && !mask.isNull()) return mask;
      int slash = s.lastIndexOf('/');
      // The search stops when no slash is left, or only one at index 0. For example, "file:^a/b/c"
      // tries "file:^a/b/c", then "file:^a/b", then "file:^a", then returns null.
      if (slash <= 0) return null;
      s = s.substring(0, slash);
    }
  }

  /**
   * Return a copy of this map where the ord has the mask;
   * a null or NULL mask removes the ord.
   */
  public BOrdToCategoryMap setCategoryMask(BOrd ord, BCategoryMask mask)
  {
    // Copied because instances are shared and must stay unchanged; NULL is used everywhere.
    TreeMap copy = new TreeMap(map);
    if (mask == null || mask.isNull())
      copy.remove(ord.toString());
    else
      copy.put(ord.toString(), mask);
    // Through make, so removing the last ord gives NULL itself.
    return make(copy);
  }

  private static BOrdToCategoryMap make(TreeMap map)
  {
    if (map.size() == 0) return NULL;
    return new BOrdToCategoryMap(map);
  }

////////////////////////////////////////////////////////////////
// BSimple
////////////////////////////////////////////////////////////////

  public int hashCode()
  {
    return map.hashCode();
  }

  public boolean equals(Object obj)
  {
    if (!(obj instanceof BOrdToCategoryMap)) return false;
    // Equality is by content; two maps with the same entries are equal whatever instance they are.
    return map.equals(((BOrdToCategoryMap)obj).map);
  }

  public String toString(Context cx)
  {
    return encodeToString();
  }

  public void encode(DataOutput out)
    throws IOException
  {
    // writeUTF holds at most 65535 encoded bytes; a larger map throws UTFDataFormatException.
    out.writeUTF(encodeToString());
  }

  public BObject decode(DataInput in)
    throws IOException
  {
    return decodeFromString(in.readUTF());
  }

  /**
   * One "mask;ord" entry per line.
   */
  public String encodeToString()
  {
    StringBuffer s = new StringBuffer();
    for (Iterator it = map.entrySet().iterator(); it.hasNext(); )
    {
      Map.Entry e = (Map.Entry)it.next();
      // The mask comes before the first ';', so an ord may contain ';' but neither part may
      // contain a newline.
      s.append(((BCategoryMask)e.getValue()).encodeToString()).append(';').append(e.getKey()).append('\n');
    }
    return s.toString();
  }

  public BObject decodeFromString(String s)
    throws IOException
  {
    TreeMap map = new TreeMap();
    int start = 0;
    while (start < s.length())
    {
      int end = s.indexOf('\n', start);
      if (end < 0) end = s.length();
      String line = s.substring(start, end);
      start = end + 1;
      // Blank lines are skipped, including the empty line after the final newline.
      if (line.length() == 0) continue;
      int semi = line.indexOf(';');
      if (semi < 0) throw new IOException("Invalid ord to category entry: " + line);
      BCategoryMask mask = BCategoryMask.make(line.substring(0, semi));
      String ord = line.substring(semi + 1);
      // The key is rebuilt through BOrd.make so it matches the toString form used by lookups. NULL
      // masks are dropped, as setCategoryMask does.
      if (!mask.isNull()) map.put(BOrd.make(ord).toString(), mask);
    }
    return make(map);
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  private BOrdToCategoryMap(TreeMap map)
  {
    this.map = map;
  }

  /**
   * Ord string to BCategoryMask.
   */
  private final TreeMap map;
}
