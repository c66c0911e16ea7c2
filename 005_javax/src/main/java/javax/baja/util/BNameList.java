package javax.baja.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashSet;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNameList is an ordered set of names; string form: the names joined by ';'.
 */
public final class BNameList
  extends BSimple
{
  public static BNameList make(String[] names)
  {
    if (names == null || names.length == 0) return NULL;
    LinkedHashSet set = new LinkedHashSet();
    for (int i = 0; i < names.length; ++i)
      if (names[i] != null && names[i].length() > 0) set.add(names[i]);
    // A list with no usable name is always NULL, never a new empty instance.
    if (set.isEmpty()) return NULL;
    return new BNameList((String[])set.toArray(new String[set.size()]));
  }

  public static BNameList make(String name)
  {
    return make(new String[] { name });
  }

  /** Names of a followed by those of b not in a. */
  public static BNameList union(BNameList a, BNameList b)
  {
    // Order is kept: a=[x,y] and b=[y,z] give [x,y,z].
    String[] x = new String[a.names.length + b.names.length];
    System.arraycopy(a.names, 0, x, 0, a.names.length);
    System.arraycopy(b.names, 0, x, a.names.length, b.names.length);
    return make(x);
  }

  /** Names of a not in b. */
  public static BNameList difference(BNameList a, BNameList b)
  {
    // [x,y,z] minus [y] gives [x,z]. An empty result becomes NULL through make.
    LinkedHashSet set = new LinkedHashSet(java.util.Arrays.asList(a.names));
    set.removeAll(java.util.Arrays.asList(b.names));
    return make((String[])set.toArray(new String[set.size()]));
  }

  private BNameList(String[] names)
  {
    this.names = names;
  }

  /**
   * A copy, so callers cannot change the shared names.
   */
  public String[] getNames() { return names.clone(); }

  public boolean contains(String name)
  {
    for (int i = 0; i < names.length; ++i) if (names[i].equals(name)) return true;
    return false;
  }

  public boolean isNull() { return names.length == 0; }

  public int hashCode() { return java.util.Arrays.hashCode(names); }

  public boolean equals(Object o)
  {
    // Order matters: [a,b] does not equal [b,a].
    return (o instanceof BNameList) && java.util.Arrays.equals(names, ((BNameList)o).names);
  }

  public String toString(Context cx) { return encodeToString(); }

  public void encode(DataOutput out) throws IOException { out.writeUTF(encodeToString()); }

  public BObject decode(DataInput in) throws IOException { return decodeFromString(in.readUTF()); }

  public String encodeToString()
  {
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < names.length; ++i)
    {
      if (i > 0) s.append(';');
      s.append(names[i]);
    }
    return s.toString();
  }

  public BObject decodeFromString(String s) throws IOException
  {
    // An empty string is NULL.
    if (s.length() == 0) return NULL;
    // Names are split on ';' and empty pieces are dropped by make, so "a;;b" gives [a,b]. A name
    // holding ';' comes back as two names.
    return make(s.split(";"));
  }

  public static final BNameList NULL = new BNameList(new String[0]);
  public static final BNameList DEFAULT = NULL;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNameList.class);

  private final String[] names;
}
