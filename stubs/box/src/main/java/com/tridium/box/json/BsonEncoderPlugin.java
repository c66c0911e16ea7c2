// Stands in for a part this project does not ship (the box service's JSON encoding, com.tridium.box).
package com.tridium.box.json;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * BsonEncoderPlugin writes a value as JSON for the browser scripts: a
 * simple as {"t":type,"v":encoded text}, a complex as {"t":type,
 * "s":[{"n":name, ...value...}, ...]} with its properties in order; and
 * reads a value so written back.
 */
public final class BsonEncoderPlugin
{
  public static String marshal(BObject value)
    throws Exception
  {
    StringBuffer s = new StringBuffer();
    encode(null, value, s);
    return s.toString();
  }

  /**
   * The value of its JSON: a simple decoded from its text, a complex made
   * of its type with each slot given set (a frozen property) or added (a
   * component's dynamic slot).
   */
  public static BValue unmarshal(String json)
    throws Exception
  {
    return decode(new JSONObject(json));
  }

  private static BValue decode(JSONObject o)
    throws Exception
  {
    BObject proto = Sys.getType(o.getString("t")).getInstance();
    if (proto instanceof BSimple) return (BValue)((BSimple)proto).decodeFromString(o.getString("v"));
    BComplex c = (BComplex)proto;
    JSONArray slots = o.optJSONArray("s");
    for (int i = 0; slots != null && i < slots.length(); ++i)
    {
      JSONObject slot = slots.getJSONObject(i);
      String name = slot.getString("n");
      Property p = c.getProperty(name);
      if (p != null) c.set(p, decode(slot));
      else ((BComponent)c).add(name, decode(slot));
    }
    return c;
  }

  private static void encode(String name, BObject value, StringBuffer s)
    throws Exception
  {
    s.append('{');
    if (name != null) s.append("\"n\":").append(quote(name)).append(',');
    s.append("\"t\":").append(quote(value.getType().toString()));
    if (value instanceof BSimple)
    {
      s.append(",\"v\":").append(quote(((BSimple)value).encodeToString()));
    }
    else if (value instanceof BComplex)
    {
      s.append(",\"s\":[");
      SlotCursor c = ((BComplex)value).getProperties();
      boolean first = true;
      while (c.next())
      {
        Property p = c.property();
        if (!first) s.append(',');
        first = false;
        encode(p.getName(), ((BComplex)value).get(p), s);
      }
      s.append(']');
    }
    s.append('}');
  }

  private static String quote(String text)
  {
    StringBuffer s = new StringBuffer("\"");
    for (int i=0; i<text.length(); ++i)
    {
      char ch = text.charAt(i);
      switch (ch)
      {
        case '"': s.append("\\\""); break;
        case '\\': s.append("\\\\"); break;
        case '\n': s.append("\\n"); break;
        case '\r': s.append("\\r"); break;
        case '\t': s.append("\\t"); break;
        case '<': s.append("\\u003c"); break;
        default:
          if (ch < 0x20) s.append(String.format("\\u%04x", (int)ch));
          else s.append(ch);
      }
    }
    return s.append('"').toString();
  }

  private BsonEncoderPlugin() {}
}
