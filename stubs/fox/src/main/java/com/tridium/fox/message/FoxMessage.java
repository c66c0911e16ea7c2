// Stands in for a part this project does not ship (the fox protocol).
package com.tridium.fox.message;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;

/**
 * FoxMessage is a list of named tuples (strings, booleans, numbers, byte blocks and nested
 * messages) in the order they were added; a name may repeat (list reads every tuple of a name,
 * the getters the first). On a stream it is a count followed by name, kind and value of each.
 */
public class FoxMessage
  extends FoxObject
{
  public FoxMessage() { this(""); }
  public FoxMessage(String name) { super(name); }

  public void add(String name, boolean v) { add(new FoxBoolean(name, v)); }
  public void add(String name, int v) { add(new Num(name, Integer.valueOf(v))); }
  public void add(String name, long v) { add(new Num(name, Long.valueOf(v))); }
  public void add(String name, float v) { add(new Num(name, Float.valueOf(v))); }
  public void add(String name, double v) { add(new Num(name, Double.valueOf(v))); }
  public void add(String name, String v) { add(new FoxString(name, v)); }
  public void add(String name, byte[] v) { add(new FoxBlob(name, v)); }
  /** The first len bytes of v. */
  public void add(String name, byte[] v, int len) { add(name, java.util.Arrays.copyOf(v, len)); }
  /** Append a tuple under its own name. */
  public void add(FoxTuple t) { names.add(t.getName()); tuples.add(t); }
  /** Append a nested message under the given name (read back with getMessage(name) or list(name)). */
  public void add(String name, FoxMessage m) { names.add(name); tuples.add(m); }

  /** Same as add(name, v): a string under a name even if the name is present (see listStrings). */
  public void addString(String name, String v) { add(name, v); }

  private FoxTuple find(String name)
  {
    int i = names.indexOf(name);
    return i < 0 ? null : (FoxTuple)tuples.get(i);
  }

  /** The first tuple of that name; missing is an error. */
  public FoxTuple get(String name)
  {
    FoxTuple t = find(name);
    if (t == null) throw new IllegalStateException("Missing \"" + name + "\" in " + this);
    return t;
  }

  private Number num(String name)
  {
    FoxTuple t = get(name);
    if (!(t instanceof Num)) throw new IllegalStateException("\"" + name + "\" is not a number in " + this);
    return ((Num)t).value;
  }

  public boolean getBoolean(String name, boolean def)
  {
    FoxTuple t = find(name);
    return t instanceof FoxBoolean ? ((FoxBoolean)t).value : def;
  }
  public boolean getBoolean(String name) { return ((FoxBoolean)get(name)).value; }

  public int getInt(String name, int def) { return find(name) instanceof Num ? num(name).intValue() : def; }
  public int getInt(String name) { return num(name).intValue(); }

  public long getLong(String name, long def) { return find(name) instanceof Num ? num(name).longValue() : def; }
  public long getLong(String name) { return num(name).longValue(); }

  public float getFloat(String name, float def) { return find(name) instanceof Num ? num(name).floatValue() : def; }
  public float getFloat(String name) { return num(name).floatValue(); }

  public double getDouble(String name, double def) { return find(name) instanceof Num ? num(name).doubleValue() : def; }
  public double getDouble(String name) { return num(name).doubleValue(); }

  /** A time in milliseconds stored with add(name, long). */
  public long getTime(String name, long def) { return getLong(name, def); }
  public long getTime(String name) { return getLong(name); }

  public String getString(String name, String def)
  {
    FoxTuple t = find(name);
    return t instanceof FoxString ? ((FoxString)t).value : def;
  }
  public String getString(String name) { return ((FoxString)get(name)).value; }

  public byte[] getBlob(String name, byte[] def)
  {
    FoxTuple t = find(name);
    return t instanceof FoxBlob ? ((FoxBlob)t).getBytes() : def;
  }
  public byte[] getBlob(String name) { return getBlob(name, null); }

  /** The tuple of that name, or null if there is none. */
  public FoxTuple getOptional(String name) { return find(name); }

  public FoxMessage getMessage(String name)
  {
    FoxTuple t = find(name);
    return t instanceof FoxMessage ? (FoxMessage)t : null;
  }

  /** The tuples of that name, in order, or null if there are none. */
  public FoxTuple[] list(String name)
  {
    ArrayList r = new ArrayList();
    for (int i = 0; i < names.size(); ++i)
      if (names.get(i).equals(name)) r.add(tuples.get(i));
    return r.isEmpty() ? null : (FoxTuple[])r.toArray(new FoxTuple[r.size()]);
  }

  /** Every string value of that name, in order. */
  public String[] listStrings(String name)
  {
    ArrayList r = new ArrayList();
    for (int i = 0; i < names.size(); ++i)
      if (names.get(i).equals(name) && tuples.get(i) instanceof FoxString) r.add(((FoxString)tuples.get(i)).value);
    return (String[])r.toArray(new String[r.size()]);
  }

  /** Write the message to the writer's stream, as write does. */
  public void writeValue(MessageWriter w)
    throws java.io.IOException
  {
    write(w.out);
    w.out.flush();
  }

  public void write(DataOutput out)
    throws IOException
  {
    out.writeInt(names.size());
    for (int i = 0; i < names.size(); ++i)
    {
      out.writeUTF((String)names.get(i));
      Object v = tuples.get(i);
      if (v instanceof FoxBoolean) { out.writeByte('b'); out.writeBoolean(((FoxBoolean)v).value); }
      else if (v instanceof FoxString) { out.writeByte('s'); writeLongUTF(out, ((FoxString)v).value); }
      else if (v instanceof FoxBlob)
      {
        byte[] b = ((FoxBlob)v).getBytes();
        out.writeByte('B'); out.writeInt(b.length); out.write(b);
      }
      else if (v instanceof FoxMessage) { out.writeByte('m'); ((FoxMessage)v).write(out); }
      else
      {
        Number n = ((Num)v).value;
        if (n instanceof Integer) { out.writeByte('i'); out.writeInt(n.intValue()); }
        else if (n instanceof Long) { out.writeByte('l'); out.writeLong(n.longValue()); }
        else if (n instanceof Float) { out.writeByte('f'); out.writeFloat(n.floatValue()); }
        else { out.writeByte('d'); out.writeDouble(n.doubleValue()); }
      }
    }
  }

  public static FoxMessage read(DataInput in)
    throws IOException
  {
    return read(in, "");
  }

  private static FoxMessage read(DataInput in, String msgName)
    throws IOException
  {
    FoxMessage m = new FoxMessage(msgName);
    int n = in.readInt();
    if (n < 0) throw new IOException("Invalid message size " + n);
    for (int i=0; i<n; ++i)
    {
      String name = in.readUTF();
      int kind = in.readByte();
      if (kind == 'b') m.add(name, in.readBoolean());
      else if (kind == 'i') m.add(name, in.readInt());
      else if (kind == 'l') m.add(name, in.readLong());
      else if (kind == 'f') m.add(name, in.readFloat());
      else if (kind == 'd') m.add(name, in.readDouble());
      else if (kind == 's') m.add(name, readLongUTF(in));
      else if (kind == 'B')
      {
        int len = in.readInt();
        if (len < 0) throw new IOException("Invalid blob size " + len);
        byte[] b = new byte[len];
        in.readFully(b);
        m.add(name, b);
      }
      else if (kind == 'm') m.add(read(in, name));
      else throw new IOException("Invalid value kind " + kind);
    }
    return m;
  }

  /** Strings may pass writeUTF's 64k limit (encoded values, documents): length and UTF-8 bytes. */
  private static void writeLongUTF(DataOutput out, String s)
    throws IOException
  {
    byte[] b = s.getBytes("UTF-8");
    out.writeInt(b.length);
    out.write(b);
  }

  private static String readLongUTF(DataInput in)
    throws IOException
  {
    int len = in.readInt();
    if (len < 0) throw new IOException("Invalid string size " + len);
    byte[] b = new byte[len];
    in.readFully(b);
    return new String(b, "UTF-8");
  }

  /** Copy every tuple of another message into this one. */
  protected void copyFrom(FoxMessage m)
  {
    names.addAll(m.names);
    tuples.addAll(m.tuples);
  }

  /** Print the message to standard out (trace). */
  public void dump() { dump(System.out); }

  /** Print the message to the stream (trace). */
  public void dump(OutputStream out)
  {
    PrintStream p = out instanceof PrintStream ? (PrintStream)out : new PrintStream(out, true);
    p.println(getName() + " " + this);
    p.flush();
  }

  public String toString()
  {
    StringBuilder s = new StringBuilder("{");
    for (int i = 0; i < names.size(); ++i)
    {
      if (i > 0) s.append(", ");
      s.append(names.get(i)).append('=').append(tuples.get(i));
    }
    return s.append('}').toString();
  }

  /** A number value (int, long, float or double). */
  static final class Num
    extends FoxTuple
  {
    Num(String name, Number value) { super(name); this.value = value; }
    public String toString() { return String.valueOf(value); }
    final Number value;
  }

  private final ArrayList names = new ArrayList();
  private final ArrayList tuples = new ArrayList();
}
