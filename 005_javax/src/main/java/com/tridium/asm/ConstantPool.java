package com.tridium.asm;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * ConstantPool builds the constant pool of a class file.  Each add
 * method returns the index of the entry, and adding the same constant
 * twice returns the same index.  Index 0 is never used.
 */
public class ConstantPool
{
  public static final int UTF8               = 1;
  public static final int INTEGER            = 3;
  public static final int FLOAT              = 4;
  public static final int LONG               = 5;
  public static final int DOUBLE             = 6;
  public static final int CLASS              = 7;
  public static final int STRING             = 8;
  public static final int FIELD_REF          = 9;
  public static final int METHOD_REF         = 10;
  public static final int INTERFACE_METHOD_REF = 11;
  public static final int NAME_AND_TYPE      = 12;

  public ConstantPool(Assembler asm)
  {
    this.asm = asm;
    // The null at slot 0 makes list positions equal class file indexes.
    entries.add(null); // index 0 is reserved
  }

////////////////////////////////////////////////////////////////
// Entries
////////////////////////////////////////////////////////////////

  public int utf(String s)
  {
    return add(new Entry(UTF8, s, 0, 0, 0L));
  }

  /**
   * A class entry for an internal name ("java/lang/Object", or an
   * array descriptor such as "[I").
   */
  public int cls(String internalName)
  {
    // Dotted names are turned into internal form, so "java.lang.String" and "java/lang/String"
    // share one entry.
    if (internalName.indexOf('.') >= 0) internalName = internalName.replace('.', '/');
    return add(new Entry(CLASS, null, utf(internalName), 0, 0L));
  }

  public int cls(Class cls)
  {
    return cls(Jvm.internalName(cls));
  }

  public int string(String s)
  {
    return add(new Entry(STRING, null, utf(s), 0, 0L));
  }

  public int integer(int v)
  {
    return add(new Entry(INTEGER, null, 0, 0, v));
  }

  public int floatConst(float v)
  {
    // Entries store the bits rather than the float. NaN values then share one entry, while 0.0 and
    // -0.0 stay apart.
    return add(new Entry(FLOAT, null, 0, 0, Float.floatToIntBits(v)));
  }

  public int longConst(long v)
  {
    return add(new Entry(LONG, null, 0, 0, v));
  }

  public int doubleConst(double v)
  {
    return add(new Entry(DOUBLE, null, 0, 0, Double.doubleToLongBits(v)));
  }

  public int nameAndType(int name, int desc)
  {
    return add(new Entry(NAME_AND_TYPE, null, name, desc, 0L));
  }

  public int nameAndType(String name, String desc)
  {
    return nameAndType(utf(name), utf(desc));
  }

  /**
   * A field reference to the field in the class entry cls.
   */
  public int field(int cls, String name, String desc)
  {
    return add(new Entry(FIELD_REF, null, checkClass(cls), nameAndType(name, desc), 0L));
  }

  /**
   * A field reference to a field of the class being assembled.
   */
  public int field(FieldInfo f)
  {
    // The class part is the class being assembled. The name and type come from the field's own
    // name and desc.
    return add(new Entry(FIELD_REF, null, asm.thisClass, nameAndType(f.name, f.desc), 0L));
  }

  /**
   * A method reference; name is the index of a UTF8 entry.
   */
  public int method(int cls, int name, String desc)
  {
    checkUtf(name);
    return add(new Entry(METHOD_REF, null, checkClass(cls), nameAndType(name, utf(desc)), 0L));
  }

  public int method(int cls, String name, String desc)
  {
    return method(cls, utf(name), desc);
  }

  /**
   * A reference to a method of an interface.
   */
  public int interfaceMethod(int cls, String name, String desc)
  {
    return add(new Entry(INTERFACE_METHOD_REF, null, checkClass(cls), nameAndType(name, desc), 0L));
  }

////////////////////////////////////////////////////////////////
// Lookup
////////////////////////////////////////////////////////////////

  /**
   * Number of slots used, counting index 0 (the constant_pool_count).
   */
  public int size()
  {
    return entries.size();
  }

  public int tag(int index)
  {
    return entry(index).tag;
  }

  /**
   * The string of a UTF8 entry.
   */
  public String getUtf(int index)
  {
    Entry e = entry(index);
    if (e.tag != UTF8) throw new IllegalArgumentException("constant " + index + " is not UTF8");
    return e.s;
  }

  /**
   * The descriptor of a field, method or interface method reference.
   */
  public String getDescriptor(int index)
  {
    Entry e = entry(index);
    if (e.tag != FIELD_REF && e.tag != METHOD_REF && e.tag != INTERFACE_METHOD_REF)
      throw new IllegalArgumentException("constant " + index + " is not a member reference");
    // Slot b of a member reference is its NameAndType, whose own b is the UTF8 index of the
    // descriptor.
    return getUtf(entry(e.b).b);
  }

////////////////////////////////////////////////////////////////
// Output
////////////////////////////////////////////////////////////////

  /**
   * Write constant_pool_count and the entries.
   */
  public void compile(Buffer out)
  {
    // constant_pool_count is a u2, so at most 65535 slots fit, slot 0 included.
    if (entries.size() > 65535) throw new IllegalStateException("constant pool too big");
    out.u2(entries.size());
    for (int i=1; i<entries.size(); ++i)
    {
      Entry e = entries.get(i);
      if (e == null) continue; // second slot of a long or double
      out.u1(e.tag);
      switch (e.tag)
      {
        case UTF8:          out.utf(e.s); break;
        case INTEGER:
        // v holds the int, or the float bits, sign-extended. The cast keeps the low 32 bits.
        case FLOAT:         out.u4((int)e.v); break;
        case LONG:
        case DOUBLE:        out.u8(e.v); break;
        case CLASS:
        case STRING:        out.u2(e.a); break;
        default:            out.u2(e.a); out.u2(e.b); break;
      }
    }
  }

////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////

  private int add(Entry e)
  {
    // Equality covers the tag, string, both indexes and the value, so an equal constant reuses its
    // first index.
    Integer old = index.get(e);
    if (old != null) return old.intValue();
    int i = entries.size();
    entries.add(e);
    // A long or double takes two indexes. The null fills the second one, so the next entry gets i
    // + 2.
    if (e.tag == LONG || e.tag == DOUBLE) entries.add(null);
    index.put(e, Integer.valueOf(i));
    return i;
  }

  private Entry entry(int index)
  {
    // Index 0, out-of-range indexes and the second slots of longs and doubles all come out null
    // here, and all throw.
    Entry e = index > 0 && index < entries.size() ? entries.get(index) : null;
    if (e == null) throw new IllegalArgumentException("no constant at " + index);
    return e;
  }

  private int checkClass(int cls)
  {
    if (tag(cls) != CLASS) throw new IllegalArgumentException("constant " + cls + " is not a class");
    return cls;
  }

  private int checkUtf(int utf)
  {
    if (tag(utf) != UTF8) throw new IllegalArgumentException("constant " + utf + " is not UTF8");
    return utf;
  }

  static final class Entry
  {
    Entry(int tag, String s, int a, int b, long v)
    {
      this.tag = tag;
      this.s = s;
      this.a = a;
      this.b = b;
      this.v = v;
    }

    public int hashCode()
    {
      // Every field compared in equals feeds the hash, so equal entries hash alike.
      return tag * 31 + (s == null ? 0 : s.hashCode()) + a * 7 + b * 13 + (int)(v ^ (v >>> 32));
    }

    public boolean equals(Object o)
    {
      if (!(o instanceof Entry)) return false;
      Entry x = (Entry)o;
      return tag == x.tag && a == x.a && b == x.b && v == x.v && (s == null ? x.s == null : s.equals(x.s));
    }

    final int tag;
    final String s;
    final int a;
    final int b;
    final long v;
  }

  final Assembler asm;
  private final ArrayList<Entry> entries = new ArrayList<Entry>();
  private final HashMap<Entry, Integer> index = new HashMap<Entry, Integer>();
}
