package javax.baja.units;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;

import javax.baja.data.BIDataValue;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BUnit is a unit of measurement: a name, a symbol, a dimension and the
 * linear conversion to the dimension's base (SI) unit:
 * <pre>
 *   base = value * scale + offset
 * </pre>
 * Units are registered by name when made; getUnit(name) finds them.
 * <p>
 * String encoding: name, symbol, dimension, scale, offset and prefix
 * joined by ';', for example "fahrenheit;&deg;F;(K);0.5555555555555556;255.37222222222223;false".
 * NULL encodes as "null".
 */
public final class BUnit
  extends BSimple
  implements BIDataValue
{

  /**
   * Make and register a unit whose symbol is its name, with scale 1 and
   * offset 0 (e.g. a count such as "records").
   */
  public static BUnit make(String name, BDimension dim)
  {
    return make(name, name, dim, 1, 0);
  }

  /** Make and register a unit of offset 0. */
  public static BUnit make(String name, String symbol, BDimension dim, double scale)
  {
    return make(name, symbol, dim, scale, 0);
  }

  /**
   * Make and register a unit of the symbol with scale 1 and offset 0.
   */
  public static BUnit make(String name, String symbol, BDimension dim)
  {
    return make(name, symbol, dim, 1, 0);
  }

  /**
   * Make and register a unit. A unit of the same name made before is
   * returned when it is equal, a different one is an error.
   */
  public static BUnit make(String name, String symbol, BDimension dim,
                           double scale, double offset)
  {
    return make(name, symbol, dim, scale, offset, false);
  }

  /**
   * Make and register a unit. A unit of the same name made before is
   * returned when it is equal, a different one is an error.
   */
  public static BUnit make(String name, String symbol, BDimension dim,
                           double scale, double offset, boolean isPrefix)
  {
    // The registry and hashCode are both keyed by name, so a name is required.
    if (name == null || name.length() == 0) throw new UnitException("Unit name required");
    // A null symbol falls back to the name.
    if (symbol == null) symbol = name;
    BUnit unit = new BUnit(name, symbol, dim, scale, offset, isPrefix);
    // The lookup and the put share one lock, so two threads making the same name end up with one
    // registered unit.
    synchronized (byName)
    {
      BUnit old = (BUnit)byName.get(name);
      if (old != null)
      {
        // An equal unit returns the first instance and drops the new one, so repeated makes yield
        // the same object.
        if (old.equals(unit)) return old;
        throw new UnitException("Unit \"" + name + "\" already defined as " + old.encodeToString());
      }
      byName.put(name, unit);
    }
    return unit;
  }

  /**
   * The registered unit of the name, or null.  The unit database is
   * loaded first, so its units are found.
   */
  public static BUnit getUnit(String name)
  {
    // This loads the unit database so its units are registered before the lookup. The return value
    // is not needed.
    UnitDatabase.getDefault();
    synchronized (byName)
    {
      return (BUnit)byName.get(name);
    }
  }

  private BUnit(String name, String symbol, BDimension dim, double scale, double offset, boolean isPrefix)
  {
    this.name = name;
    this.symbol = symbol;
    this.dim = dim;
    this.scale = scale;
    this.offset = offset;
    this.isPrefix = isPrefix;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public String getUnitName() { return name; }

  /** The name of the unit told in the context's language; units have no translated names here. */
  public String getUnitName(javax.baja.sys.Context cx) { return name; }

  public String getSymbol() { return symbol; }

  public BDimension getDimension() { return dim; }

  public double getScale() { return scale; }

  public double getOffset() { return offset; }

  /**
   * The unit of a difference of two values in this unit: this unit when it has
   * no offset, else the unit of the same scale without offset ("<name> delta",
   * made and registered on first use).
   */
  public BUnit getDifferentialUnit()
  {
    // Only an offset of exactly 0.0 makes a unit its own differential.
    if (offset == 0.0) return this;
    // A later call finds the registered delta unit equal and gets it back. For fahrenheit, this
    // gives scale 0.5555555555555556 and offset 0, so a difference of 9 is 5 in the base unit.
    return make(name + " delta", symbol, dim, scale, 0.0, isPrefix);
  }

  /**
   * Is the symbol written before the value, as in "$ 5.00"?
   */
  public boolean getIsPrefix() { return isPrefix; }

  public boolean isNull() { return this == NULL; }

  /**
   * Can values of this unit be converted to the other: same dimension?
   */
  public boolean isConvertible(BUnit to)
  {
    // Only the dimension is compared; scale and offset may differ freely.
    return dim.equals(to.dim);
  }

  /**
   * Convert the value in this unit to the unit; different dimensions
   * are an error.
   */
  public double convertTo(BUnit to, double value)
  {
    // The identity shortcut returns the value untouched, with no rounding from the arithmetic.
    if (to == this) return value;
    if (!isConvertible(to))
      throw new UnitException("Cannot convert " + name + " to " + to.name);
    // For example, 212 fahrenheit gives 212 * 0.5555555555555556 + 255.37222222222223 = 373.15 in
    // the base unit. Dividing out the target's scale and offset then gives the target value.
    double base = value * scale + offset;
    return (base - to.offset) / to.scale;
  }

  /** The value in this unit as a value of the dimension's base unit. */
  public double toNormal(double value) { return value * scale + offset; }

  /** The value of the dimension's base unit as a value in this unit. */
  public double fromNormal(double value) { return (value - offset) / scale; }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public int hashCode() { return name.hashCode(); }

  public boolean equals(Object obj)
  {
    if (obj == this) return true;
    if (!(obj instanceof BUnit)) return false;
    BUnit u = (BUnit)obj;
    // Double.compare treats NaN as equal to itself and tells 0.0 from -0.0, so a unit decoded from
    // its own string still matches in make.
    return name.equals(u.name) && symbol.equals(u.symbol) && dim.equals(u.dim) &&
           Double.compare(scale, u.scale) == 0 && Double.compare(offset, u.offset) == 0 &&
           isPrefix == u.isPrefix;
  }

  public String toString(Context cx) { return symbol; }

  public void encode(DataOutput out)
    throws IOException
  {
    // writeUTF limits the encoded string to 65535 bytes.
    out.writeUTF(encodeToString());
  }

  public BObject decode(DataInput in)
    throws IOException
  {
    return decodeFromString(in.readUTF());
  }

  public String encodeToString()
  {
    // NULL is built by the constructor, not make, so it is never registered. It round-trips only
    // through the "null" text.
    if (this == NULL) return "null";
    return name + ';' + symbol + ';' + dim.encodeToString() + ';' + scale + ';' + offset + ';' + isPrefix;
  }

  /**
   * Decode the form of encodeToString(); a bare name is looked up
   * in the unit database.
   */
  public BObject decodeFromString(String s)
    throws IOException
  {
    if (s.equals("null")) return NULL;
    // Text with no ';' is taken as a bare unit name.
    if (s.indexOf(';') < 0)
    {
      BUnit u = UnitDatabase.getUnit(s);
      if (u == null) throw new IOException("Unknown unit: " + s);
      return u;
    }
    // A limit of -1 keeps trailing empty fields, so an empty symbol still counts toward the six
    // fields.
    String[] f = s.split(";", -1);
    if (f.length != 6) throw new IOException("Invalid unit: " + s);
    try
    {
      BDimension d = (BDimension)BDimension.DEFAULT.decodeFromString(f[2]);
      // Decoding goes through make, so the unit is registered or matched against an existing one.
      // Number parse errors become IOException below.
      return make(f[0], f[1], d, Double.parseDouble(f[3]), Double.parseDouble(f[4]), f[5].equals("true"));
    }
    catch (RuntimeException e)
    {
      throw new IOException("Invalid unit: " + s + " (" + e + ")");
    }
  }

  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final HashMap byName = new HashMap();

  /**
   * NULL has an empty symbol, so toString(cx) shows nothing for it.
   */
  public static final BUnit NULL = new BUnit("null", "", BDimension.NULL, 1.0, 0.0, false);
  public static final BUnit DEFAULT = NULL;
  public static final Type TYPE = Sys.loadType(BUnit.class);

  private final String name;
  private final String symbol;
  private final BDimension dim;
  private final double scale;
  private final double offset;
  private final boolean isPrefix;
  UnitDatabase.Quantity quantity;
}
