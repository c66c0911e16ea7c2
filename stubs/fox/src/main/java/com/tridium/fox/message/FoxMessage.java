// Stands in for a part this project does not ship (the fox protocol).
package com.tridium.fox.message;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

/**
 * FoxMessage is a list of named values (booleans, ints, longs, strings, byte blocks and nested
 * messages), written to a stream as a count followed by name, kind and value of each. A value
 * added under a name already present replaces it; nested messages (tuples) of the same name
 * are kept in order and read back with list(name).
 */
public class FoxMessage
  extends FoxTuple
{
  public FoxMessage() { this(""); }
  public FoxMessage(String name) { super(name); }

  public void add(String name, boolean v) { put(name, Boolean.valueOf(v)); }
  public void add(String name, int v) { put(name, Integer.valueOf(v)); }
  public void add(String name, long v) { put(name, Long.valueOf(v)); }
  public void add(String name, String v) { put(name, v); }
  public void add(String name, byte[] v) { put(name, new FoxBlob(name, v)); }
  /** Append a nested message or blob under its own name. */
  public void add(FoxTuple t) { names.add(t.getName()); vals.add(t); }
  /** Append a nested message under the given name (read back with getMessage(name) or list(name)). */
  public void add(String name, FoxMessage m) { names.add(name); vals.add(m); }

  private void put(String name, Object v)
  {
    int i = names.indexOf(name);
    if (i >= 0 && !(vals.get(i) instanceof FoxMessage)) vals.set(i, v);
    else { names.add(name); vals.add(v); }
  }

  private Object find(String name)
  {
    int i = names.indexOf(name);
    return i < 0 ? null : vals.get(i);
  }

  private Object need(String name)
  {
    Object v = find(name);
    if (v == null) throw new IllegalStateException("Missing \"" + name + "\" in " + this);
    return v;
  }

  public boolean getBoolean(String name, boolean def)
  {
    Object v = find(name);
    return v instanceof Boolean ? ((Boolean)v).booleanValue() : def;
  }
  public boolean getBoolean(String name) { return ((Boolean)need(name)).booleanValue(); }

  public int getInt(String name, int def)
  {
    Object v = find(name);
    return v instanceof Integer ? ((Integer)v).intValue() : def;
  }
  public int getInt(String name) { return ((Integer)need(name)).intValue(); }

  public long getLong(String name, long def)
  {
    Object v = find(name);
    return v instanceof Long ? ((Long)v).longValue() : v instanceof Integer ? ((Integer)v).intValue() : def;
  }
  public long getLong(String name) { return getLong(name, ((Number)need(name)).longValue()); }

  /** A time in milliseconds stored with add(name, long). */
  public long getTime(String name, long def) { return getLong(name, def); }
  public long getTime(String name) { return getLong(name); }

  public String getString(String name, String def)
  {
    Object v = find(name);
    return v instanceof String ? (String)v : def;
  }
  public String getString(String name) { return (String)need(name); }

  public byte[] getBlob(String name)
  {
    Object v = find(name);
    return v instanceof FoxBlob ? ((FoxBlob)v).getBytes() : null;
  }

  /** The nested message or blob of that name, or null if there is none. */
  public FoxTuple getOptional(String name)
  {
    Object v = find(name);
    return v instanceof FoxTuple ? (FoxTuple)v : null;
  }

  public FoxMessage getMessage(String name)
  {
    Object v = find(name);
    return v instanceof FoxMessage ? (FoxMessage)v : null;
  }

  /** The nested tuples of that name, in order, or null if there are none. */
  public FoxTuple[] list(String name)
  {
    ArrayList r = new ArrayList();
    for (int i = 0; i < names.size(); ++i)
      if (names.get(i).equals(name) && vals.get(i) instanceof FoxTuple) r.add(vals.get(i));
    return r.isEmpty() ? null : (FoxTuple[])r.toArray(new FoxTuple[r.size()]);
  }

  /** Every string value of that name, in order. */
  public String[] listStrings(String name)
  {
    ArrayList r = new ArrayList();
    for (int i = 0; i < names.size(); ++i)
      if (names.get(i).equals(name) && vals.get(i) instanceof String) r.add(vals.get(i));
    return (String[])r.toArray(new String[r.size()]);
  }

  /** Add a string value under a name even if the name is present (see listStrings). */
  public void addString(String name, String v) { names.add(name); vals.add(v); }

  public void write(DataOutput out)
    throws IOException
  {
    out.writeInt(names.size());
    for (int i = 0; i < names.size(); ++i)
    {
      out.writeUTF((String)names.get(i));
      Object v = vals.get(i);
      if (v instanceof Boolean) { out.writeByte('b'); out.writeBoolean(((Boolean)v).booleanValue()); }
      else if (v instanceof Integer) { out.writeByte('i'); out.writeInt(((Integer)v).intValue()); }
      else if (v instanceof Long) { out.writeByte('l'); out.writeLong(((Long)v).longValue()); }
      else if (v instanceof FoxBlob)
      {
        byte[] b = ((FoxBlob)v).getBytes();
        out.writeByte('B'); out.writeInt(b.length); out.write(b);
      }
      else if (v instanceof FoxMessage) { out.writeByte('m'); ((FoxMessage)v).write(out); }
      else { out.writeByte('s'); out.writeUTF((String)v); }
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
      else if (kind == 's') m.addString(name, in.readUTF());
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

  /** Copy every value of another message into this one. */
  protected void copyFrom(FoxMessage m)
  {
    names.addAll(m.names);
    vals.addAll(m.vals);
  }

  public String toString()
  {
    StringBuilder s = new StringBuilder("{");
    for (int i = 0; i < names.size(); ++i)
    {
      if (i > 0) s.append(", ");
      s.append(names.get(i)).append('=').append(vals.get(i));
    }
    return s.append('}').toString();
  }

  private final ArrayList names = new ArrayList();
  private final ArrayList vals = new ArrayList();
}
