package javax.baja.sys;

import javax.baja.data.BIDataValue;

/**
 * BNumber is the base class for the numeric simples.
 */
public abstract class BNumber
  extends BSimple
  implements BINumeric, BIComparable, BIDataValue
{

  /**
   * Package-private, so only classes in javax.baja.sys can extend BNumber.
   */
  BNumber() {}

  public abstract int getInt();

  public abstract long getLong();

  public abstract float getFloat();

  public abstract double getDouble();

  /**
   * The numeric value as a double.
   */
  public double getNumeric() { return getDouble(); }

  /**
   * Numbers carry no facets of their own.
   */
  public BFacets getNumericFacets() { return BFacets.NULL; }

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BNumber.class);
}
