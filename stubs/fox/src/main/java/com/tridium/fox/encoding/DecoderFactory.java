// Stands in for a part this project does not ship (the fox protocol).
package com.tridium.fox.encoding;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.message.FoxTuple;

import javax.baja.io.BogDecoder;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;

/**
 * DecoderFactory turns an encoded value of a fox message back into its object:
 * a nested message with "t" (the type spec, e.g. baja:OrdList) and "v" (the
 * value's string encoding) or "b" (its bog encoding, see BogCodec), or a plain
 * string value holding "typeSpec|encoding".
 */
public class DecoderFactory
{
  /** The value of that name in the message, or def if it has none. */
  public static BObject decode(FoxMessage msg, String name, BObject def)
    throws Exception
  {
    FoxMessage nested = msg.getMessage(name);
    if (nested != null) return decode(nested, def);
    String s = msg.getString(name, null);
    if (s == null) return def;
    int bar = s.indexOf('|');
    if (bar <= 0) return def;
    return decode(s.substring(0, bar), s.substring(bar + 1));
  }

  /** The value encoded by a nested message ("t" and "v"), or def if it is not one. */
  public static BObject decode(FoxTuple tuple, BObject def)
    throws Exception
  {
    if (!(tuple instanceof FoxMessage)) return def;
    FoxMessage m = (FoxMessage)tuple;
    String bog = m.getString("b", null);
    if (bog != null) return BogDecoder.unmarshal(bog);
    String t = m.getString("t", null);
    if (t == null) return def;
    return decode(t, m.getString("v", ""));
  }

  private static BObject decode(String typeSpec, String encoded)
    throws Exception
  {
    BObject proto = Sys.getType(typeSpec).getInstance();
    if (!(proto instanceof BSimple)) throw new IllegalArgumentException("Not a simple type: " + typeSpec);
    return ((BSimple)proto).decodeFromString(encoded);
  }
}
