// Stands in for a part this project does not ship (query expressions).
package javax.baja.query.expression;

import javax.baja.query.BExpression;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BEnum;
import javax.baja.sys.BIBoolean;
import javax.baja.sys.BIComparable;
import javax.baja.sys.BIEnum;
import javax.baja.sys.BINumeric;
import javax.baja.sys.BNumber;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.PatternFilter;

/**
 * BComparison compares the values of two expressions with one of the operators
 * "=", "!=", "<", "<=", ">", ">=" or "like" (a string match where '*' or '%' stand for any
 * run of characters and '?' or '_' for one). Numbers compare by value, enums by ordinal (or by
 * tag against a string), booleans by value, other comparables through compareTo, strings
 * lexically; a string against another simple value is read as a value of its type. A missing value equals only another missing value and is never ordered.
 */
public class BComparison
  extends BExpression
{
  public static final String EQ = "=";
  public static final String NE = "!=";
  public static final String LT = "<";
  public static final String LE = "<=";
  public static final String GT = ">";
  public static final String GE = ">=";
  public static final String LIKE = "like";

  public static final Property op = newProperty(0, EQ, null);
  public static final Property left = newProperty(0, new BFieldExpression(), null);
  public static final Property right = newProperty(0, new BLiteralExpression(), null);

  public String getOp() { return getString(op); }
  public void setOp(String v) { setString(op, v, null); }

  public BExpression getLeft() { return (BExpression)get(left); }
  public void setLeft(BExpression v) { set(left, v, null); }

  public BExpression getRight() { return (BExpression)get(right); }
  public void setRight(BExpression v) { set(right, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BComparison.class);

  public BComparison() {}

  public BComparison(BExpression l, String o, BExpression r)
  {
    if (!isOp(o)) throw new IllegalArgumentException("Unknown operator: " + o);
    setLeft(l);
    setOp(o);
    setRight(r);
  }

  public static boolean isOp(String o)
  {
    return o.equals(EQ) || o.equals(NE) || o.equals(LT) || o.equals(LE) ||
           o.equals(GT) || o.equals(GE) || o.equals(LIKE);
  }

  public BObject evaluate(BObject target)
  {
    BObject a = getLeft().evaluate(target);
    BObject b = getRight().evaluate(target);
    return BBoolean.make(compare(a, getOp(), b));
  }

  public String toText()
  {
    return getLeft().toText() + " " + getOp() + " " + getRight().toText();
  }

  /**
   * Apply the operator to two values.
   */
  public static boolean compare(BObject a, String o, BObject b)
  {
    if (o.equals(LIKE))
      return a != null && b != null && like(text(a), text(b));
    if (o.equals(EQ)) return equal(a, b);
    if (o.equals(NE)) return !equal(a, b);
    if (a == null || b == null) return false;
    Integer c = order(a, b);
    if (c == null) return false;
    int x = c.intValue();
    if (o.equals(LT)) return x < 0;
    if (o.equals(LE)) return x <= 0;
    if (o.equals(GT)) return x > 0;
    if (o.equals(GE)) return x >= 0;
    throw new IllegalArgumentException("Unknown operator: " + o);
  }

  static boolean equal(BObject a, BObject b)
  {
    if (a == null || b == null) return a == b;
    Integer c = order(a, b);
    if (c != null) return c.intValue() == 0;
    return a.equals(b);
  }

  /**
   * Order of a against b, or null when the two cannot be ordered.
   */
  static Integer order(BObject a, BObject b)
  {
    BEnum ea = a instanceof BIEnum ? ((BIEnum)a).getEnum() : null;
    BEnum eb = b instanceof BIEnum ? ((BIEnum)b).getEnum() : null;
    if (ea != null && b instanceof BString) return new Integer(ea.getTag().compareTo(((BString)b).getString()));
    if (eb != null && a instanceof BString) return new Integer(((BString)a).getString().compareTo(eb.getTag()));
    if (ea != null && eb != null) return new Integer(sign(ea.getOrdinal() - eb.getOrdinal()));
    if (ea != null && isNumber(b)) return new Integer(Double.compare(ea.getOrdinal(), number(b)));
    if (eb != null && isNumber(a)) return new Integer(Double.compare(number(a), eb.getOrdinal()));
    if (isNumber(a) && isNumber(b)) return new Integer(Double.compare(number(a), number(b)));
    if (a instanceof BIBoolean && b instanceof BIBoolean)
    {
      boolean x = ((BIBoolean)a).getBoolean(), y = ((BIBoolean)b).getBoolean();
      return new Integer(x == y ? 0 : (x ? 1 : -1));
    }
    if (a instanceof BString && b instanceof BString)
      return new Integer(sign(((BString)a).getString().compareTo(((BString)b).getString())));
    // a string literal against another simple value (a time, say) reads as a value of its type
    if (b instanceof BString && a instanceof BSimple)
    {
      BObject d = decode((BSimple)a, (BString)b);
      if (d != null) return order(a, d);
    }
    if (a instanceof BString && b instanceof BSimple)
    {
      BObject d = decode((BSimple)b, (BString)a);
      if (d != null) return order(d, b);
    }
    if (a instanceof BIComparable && a.getClass() == b.getClass())
      return new Integer(sign(((BIComparable)a).compareTo(b)));
    return null;
  }

  /** The text decoded as a value of the type of the simple, or null if it does not decode. */
  static BObject decode(BSimple type, BString text)
  {
    try
    {
      return type.decodeFromString(text.getString());
    }
    catch (Exception e)
    {
      return null;
    }
  }

  static boolean isNumber(BObject o) { return o instanceof BNumber || o instanceof BINumeric; }

  static double number(BObject o)
  {
    if (o instanceof BINumeric) return ((BINumeric)o).getNumeric();
    return ((BNumber)o).getDouble();
  }

  static int sign(int x) { return x < 0 ? -1 : (x > 0 ? 1 : 0); }

  static String text(BObject o)
  {
    if (o instanceof BString) return ((BString)o).getString();
    if (o instanceof BIEnum) return ((BIEnum)o).getEnum().getTag();
    return o.toString();
  }

  /**
   * Wildcard match of the whole string s against pattern p
   * ('*' or '%' any run, '?' or '_' one character).
   */
  public static boolean like(String s, String p)
  {
    return new PatternFilter(p.replace('%', '*').replace('_', '?')).accept(s);
  }
}
