package javax.baja.sys;

/**
 * BINumeric is a Baja object which has a numeric value.
 */
public interface BINumeric
  extends BInterface
{

  /**
   * Get the value as a double.
   */
  public double getNumeric();

  /**
   * Get the facets describing the number (units, precision, range).
   */
  public BFacets getNumericFacets();

  /**
   * The Baja type standing for this interface in the type system.
   */
  public static final Type TYPE = Sys.loadType(BINumeric.class);

}
