package javax.baja.history;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * A history schema defines the columns of a history by
 * providing the name for each column and the type of the
 * data in that column.
 * <p>
 * A schema built with the no-argument constructor accepts
 * columns through addColumn until it is first read, after
 * which it is frozen and addColumn throws.
 */
public final class BHistorySchema
  extends BSimple
{

////////////////////////////////////////////////////////////////
//Statics
////////////////////////////////////////////////////////////////

  /**
   * DEFAULT instance is frozen, no columns.
   */
  public static final BHistorySchema DEFAULT = new BHistorySchema();

  static { DEFAULT.freeze(); }

////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////

  /**
   * Construct a new empty schema that has NOT been frozen.
   */
  public BHistorySchema()
  {
    init();
    frozen = false;
  }

  /**
   * Construct a frozen schema from copies of the given columns.
   */
  public BHistorySchema(String[] names, BTypeSpec[] types)
  {
    init();
    // The caller's arrays are copied, so later changes to them do not change this frozen schema.
    this.names = new String[names.length];
    System.arraycopy(names, 0, this.names, 0, names.length);
    this.types = new BTypeSpec[types.length];
    System.arraycopy(types, 0, this.types, 0, types.length);
    frozen = true;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * The number of columns.
   */
  public final int getColumnCount()
  {
    freeze();
    return names.length;
  }

  /**
   * Return the name of the column at the specified index.
   */
  public final String getColumnName(int index)
  {
    freeze();
    return names[index];
  }

  /**
   * Return the type of the column at the specified index.
   */
  public final BTypeSpec getColumnType(int index)
  {
    freeze();
    return types[index];
  }

////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////

  public final int hashCode()
  {
    freeze();

    int i = 0;
    // Order matters to the hash: all names are folded in first, then all types, each step
    // multiplying by 31. Two columns "a","b" hash differently from "b","a". Overflow just wraps,
    // which is fine for a hash.
    for(int j=0; j<names.length ; j++) i = i*31 + names[j].hashCode();
    for(int j=0; j<types.length ; j++) i = i*31 + types[j].hashCode();
    return i;
  }

  public final boolean equals(Object obj)
  {
    if (!(obj instanceof BHistorySchema)) return false;
    BHistorySchema s = (BHistorySchema)obj;

    // Both sides are frozen before their arrays are read, because an unfrozen schema still has
    // null arrays. Comparing an unfrozen schema therefore freezes it as a side effect, after which
    // addColumn throws on it.
    freeze();
    s.freeze();

    if (names.length != s.names.length) return false;
    if (types.length != s.types.length) return false;

    // Equal schemas need the same names and the same types in the same column order; the same
    // columns in a different order are not equal.
    for(int i=0; i<names.length ; i++) if (!names[i].equals(s.names[i])) return false;
    for(int i=0; i<types.length ; i++) if (!types[i].equals(s.types[i])) return false;
    return true;
  }

////////////////////////////////////////////////////////////////
// Encoding
////////////////////////////////////////////////////////////////

  /**
   * Encode a schema.
   */
  public final void encode(DataOutput out)
    throws IOException
  {
    freeze();
    int count = names.length;
    out.writeInt(count);
    for(int i=0; i<count; i++)
    {
      out.writeUTF(names[i]);
      types[i].encode(out);
    }
  }

  /**
   * Decode a schema.
   */
  public final BObject decode(DataInput in)
    throws IOException
  {
    // The count comes straight from the stream. A negative value makes the array allocation throw
    // NegativeArraySizeException.
    int count = in.readInt();
    String[] names = new String[count];
    BTypeSpec[] types = new BTypeSpec[count];
    for(int i=0; i<count; i++)
    {
      names[i] = in.readUTF();
      types[i] = (BTypeSpec)BTypeSpec.DEFAULT.decode(in);
    }
    return new BHistorySchema(names, types);
  }

  public final String encodeToString()
          throws IOException
  {
    StringBuffer buff = new StringBuffer(64);

    freeze();

    int size = names.length;
    for(int i=0; i<size; ++i)
    {
      // Columns are separated by ';', so a name containing ';' would split into extra tokens when
      // decodeFromString reads it back.
      if (i != 0) buff.append(';');
      buff.append(names[i]).append(',').append(types[i].encodeToString());
    }

    return buff.toString();
  }

  public final BObject decodeFromString(String s)
          throws IOException
  {
    // Columns are gathered in an Unfrozen list because the column count is not known until the
    // tokenizer is exhausted. An empty string gives a frozen schema with zero columns.
    Unfrozen unfrozenScheme = new Unfrozen();

    StringTokenizer colTokenizer = new StringTokenizer(s, ";");
    while(colTokenizer.hasMoreTokens())
    {
      String colTypeName = colTokenizer.nextToken();
      // Each token is expected to be "name,type". The first comma splits it, so a name cannot
      // contain a comma, while the type text may contain commas. A token with no comma makes
      // substring throw StringIndexOutOfBoundsException.
      int commaIndex = colTypeName.indexOf(',');
      String col = colTypeName.substring(0, commaIndex);
      String type = colTypeName.substring(commaIndex+1);
      unfrozenScheme.add(col, (BTypeSpec)BTypeSpec.DEFAULT.decodeFromString(type));
    }

    // The arrays are set directly and frozen is set to true, so the result is read-only at once
    // and never goes through freeze().
    BHistorySchema frozenScheme = new BHistorySchema();
    frozenScheme.names = unfrozenScheme.getNames();
    frozenScheme.types = unfrozenScheme.getTypes();
    frozenScheme.frozen = true;

    return frozenScheme;
  }

////////////////////////////////////////////////////////////////
// Columns
////////////////////////////////////////////////////////////////

  /**
   * Add a column to the scheme.  If this schema has
   * been made read-only this will throw IllegalStateException.
   */
  public final synchronized void addColumn(String name, BTypeSpec type)
    throws IllegalStateException
  {
    // Any read (count, name, type, hashCode, equals, encode) freezes the schema, so after the
    // first read addColumn always throws.
    if (frozen)
      throw new IllegalStateException("This scheme has already been frozen.");
    if (unfrozen == null)
      unfrozen = new Unfrozen();
    unfrozen.add(name, type);
  }

  /**
   * Private freezing mechanism.  All access to the
   * names and types arrays must call this first.
   */
  private final synchronized void freeze()
  {
    // already frozen, we are okay to go
    if (frozen) return;

    // resolve arrays
    if (unfrozen == null)
    {
      names = new String[0];
      types = new BTypeSpec[0];
    }
    else
    {
      // The arrays are built from the lists at this point; later changes to the lists do not
      // affect them.
      names = unfrozen.getNames();
      types = unfrozen.getTypes();
    }

    // done freezing, get rid of unfrozen structure
    frozen = true;
    // Dropping the list frees it. Nothing can add to it again because frozen is already true.
    unfrozen = null;
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * Get the type.
   */
  public final Type getType() { return TYPE; }

  /**
   * Baja type reference.
   */
  public final static Type TYPE = Sys.loadType(BHistorySchema.class);

////////////////////////////////////////////////////////////////
// Private
////////////////////////////////////////////////////////////////

  /**
   * Load a class by name; unless isArray is set, the
   * component type of the named array class is returned.
   */
  static Class loadClass(String className, boolean isArray)
  {
    try
    {
      Class clazz = Class.forName(className);
      // Without isArray the name is assumed to be an array class name. A non-array name yields
      // null here.
      if (!isArray) clazz = clazz.getComponentType();
      return clazz;
    }
    catch(ClassNotFoundException e)
    {
      String msg = e.getMessage();
      throw new NoClassDefFoundError(msg);
    }
  }

  /**
   * Reusable constructor init.
   */
  private void init()
  {
    frozen = false;
    unfrozen = null;
    names = null;
    types = null;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private String[] names;     // column names
  private BTypeSpec[] types;    // column types
  private boolean frozen;       // is schema frozen
  private Unfrozen unfrozen;    // temporary fields while unfrozen

////////////////////////////////////////////////////////////////
// Unfrozen
////////////////////////////////////////////////////////////////

  /** Helper for readability around incremental listing. */
  private static class Unfrozen
  {
    public void add(String name, BTypeSpec type)
    {
      nameList.add(name);
      typeList.add(type);
    }

    public String[] getNames()
    {
      return (String[])nameList.toArray(new String[nameList.size()]);
    }

    public BTypeSpec[] getTypes()
    {
      return (BTypeSpec[])typeList.toArray(new BTypeSpec[typeList.size()]);
    }

    private ArrayList nameList = new ArrayList(4);
    private ArrayList typeList = new ArrayList(4);
  }
}
