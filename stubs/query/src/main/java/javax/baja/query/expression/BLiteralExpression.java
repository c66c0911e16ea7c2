// Stands in for a part this project does not ship (query expressions).
package javax.baja.query.expression;

import javax.baja.query.BExpression;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BNumber;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BLiteralExpression is a constant simple value.
 */
public class BLiteralExpression
  extends BExpression
{
  public static final Property value = newProperty(0, BString.DEFAULT, null);

  public BSimple getValue() { return (BSimple)get(value); }
  public void setValue(BSimple v) { set(value, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLiteralExpression.class);

  public BLiteralExpression() {}

  public BLiteralExpression(BSimple v) { setValue(v); }

  public BObject evaluate(BObject target) { return getValue(); }

  /**
   * Strings are single quoted (a quote inside doubled), numbers and booleans written plain,
   * other simples as their type spec followed by their quoted string encoding.
   */
  public String toText() { return literal(getValue()); }

  public static String literal(BObject v)
  {
    if (v == null) return "null";
    if (v instanceof BString) return quote(((BString)v).getString());
    if (v instanceof BBoolean || v instanceof BNumber) return v.toString();
    if (v instanceof BSimple)
    {
      try
      {
        return v.getType().toString() + " " + quote(((BSimple)v).encodeToString());
      }
      catch (Exception e)
      {
        throw new IllegalArgumentException("Cannot encode " + v.getType() + ": " + e);
      }
    }
    throw new IllegalArgumentException("Not a simple value: " + v.getType());
  }

  public static String quote(String s)
  {
    StringBuffer b = new StringBuffer(s.length() + 2);
    b.append('\'');
    for (int i=0; i<s.length(); ++i)
    {
      char c = s.charAt(i);
      if (c == '\'') b.append('\'');
      b.append(c);
    }
    return b.append('\'').toString();
  }
}
