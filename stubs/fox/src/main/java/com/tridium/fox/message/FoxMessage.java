// Stands in for a part this project does not ship (the fox protocol).
package com.tridium.fox.message;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * FoxMessage is a list of named values (booleans, ints and strings), written to a stream as a
 * count followed by name, kind and value of each.
 */
public class FoxMessage
{
  public void add(String name, boolean v) { values.put(name, Boolean.valueOf(v)); }
  public void add(String name, int v) { values.put(name, Integer.valueOf(v)); }
  public void add(String name, String v) { values.put(name, v); }

  public boolean getBoolean(String name, boolean def)
  {
    Object v = values.get(name);
    return v instanceof Boolean ? ((Boolean)v).booleanValue() : def;
  }

  public int getInt(String name, int def)
  {
    Object v = values.get(name);
    return v instanceof Integer ? ((Integer)v).intValue() : def;
  }

  public String getString(String name, String def)
  {
    Object v = values.get(name);
    return v instanceof String ? (String)v : def;
  }

  public void write(DataOutput out)
    throws IOException
  {
    out.writeInt(values.size());
    for (Iterator it = values.entrySet().iterator(); it.hasNext();)
    {
      Map.Entry e = (Map.Entry)it.next();
      out.writeUTF((String)e.getKey());
      Object v = e.getValue();
      if (v instanceof Boolean) { out.writeByte('b'); out.writeBoolean(((Boolean)v).booleanValue()); }
      else if (v instanceof Integer) { out.writeByte('i'); out.writeInt(((Integer)v).intValue()); }
      else { out.writeByte('s'); out.writeUTF((String)v); }
    }
  }

  public static FoxMessage read(DataInput in)
    throws IOException
  {
    FoxMessage m = new FoxMessage();
    int n = in.readInt();
    if (n < 0) throw new IOException("Invalid message size " + n);
    for (int i=0; i<n; ++i)
    {
      String name = in.readUTF();
      int kind = in.readByte();
      if (kind == 'b') m.add(name, in.readBoolean());
      else if (kind == 'i') m.add(name, in.readInt());
      else if (kind == 's') m.add(name, in.readUTF());
      else throw new IOException("Invalid value kind " + kind);
    }
    return m;
  }

  public String toString() { return values.toString(); }

  private final LinkedHashMap values = new LinkedHashMap();
}
