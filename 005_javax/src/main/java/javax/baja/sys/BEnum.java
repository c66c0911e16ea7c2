package javax.baja.sys;

/**
 * BEnum is the parent class of all enumerated types.
 *
 */
public abstract class BEnum
  extends BSimple
  implements BIEnum, BIComparable
{

  /**
   * The constructor is package-private, so only classes in javax.baja.sys can subclass BEnum.
   */
  BEnum() { }

  /**
   * Get this enum's parent class (itself);
   */
  public final BEnum getEnum() { return this; }

  /**
   * Get the facets for this enum's range.
   */
  public final BFacets getEnumFacets()
  { return BFacets.make("range", getRange()); }

  /**
   * Return if this enum is currently active.
   */
  public abstract boolean isActive();

  /**
   * Return this enum's ordinal value.
   */
  public abstract int getOrdinal();

  /**
   * Get the tag associated with this ordinal
   * from the enum wrapped by this object's range.
   */
  public abstract String getTag();

  /**
   * Convenience for <code>getTag()</code>
   */
  public abstract String getDisplayTag(Context cx);

  /**
   * Return the range used by this enum to determine
   * the relationship between the ordinal number and the
   * tag symbol.
   */
  public abstract BEnumRange getRange();

  /**
   * Use the ordinal values to compare the enums.
   */
  public final int compareTo(Object o) { return getOrdinal() - ((BEnum)o).getOrdinal(); }

  /**
   * Type for BEnum Objects
   */
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BEnum.class);
}
