// Stands in for a part this project does not ship (javax.baja.converters).
package javax.baja.converters;

import java.io.IOException;

import javax.baja.naming.SlotPath;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The string form shared by the simple maps: the values' type spec, then one field for each
 * entry (its key, ':', its value escaped as a slot name), then the default ("-" for none), all
 * separated by ';'.
 */
final class SimpleMapCodec
{
  static String encode(Type valueType, String[] keys, BSimple[] values, BSimple def)
    throws IOException
  {
    if (valueType == null) return "";
    StringBuilder s = new StringBuilder(valueType.toString());
    for (int i=0; i<keys.length; ++i)
      s.append(';').append(keys[i]).append(':').append(SlotPath.escape(values[i].encodeToString()));
    s.append(';').append(def == null ? "-" : SlotPath.escape(def.encodeToString()));
    return s.toString();
  }

  /** The fields of the string: [0] the type spec, then the entries, last the default. */
  static String[] fields(String s)
  {
    return s.split(";", -1);
  }

  static Type type(String[] fields) { return Sys.getType(fields[0]); }

  static String key(String field) { return field.substring(0, field.indexOf(':')); }

  static BSimple value(Type type, String field)
    throws IOException
  {
    String v = field.substring(field.indexOf(':') + 1);
    return (BSimple)((BSimple)type.getInstance()).decodeFromString(SlotPath.unescape(v));
  }

  static BSimple def(Type type, String[] fields)
    throws IOException
  {
    String d = fields[fields.length - 1];
    return d.equals("-") ? null : (BSimple)((BSimple)type.getInstance()).decodeFromString(SlotPath.unescape(d));
  }

  static Type valueType(BSimple[] values, BSimple def)
  {
    if (values.length > 0) return values[0].getType();
    return def == null ? null : def.getType();
  }

  private SimpleMapCodec() {}
}
