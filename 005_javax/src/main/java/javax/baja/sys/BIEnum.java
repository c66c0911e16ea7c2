package javax.baja.sys;

/**
 * BIEnum is a Baja object which has an enumerated value.
 */
public interface BIEnum
  extends BInterface
{

  /**
   * Get the enum value.
   */
  public BEnum getEnum();

  /**
   * Get the facets describing the enum (its range).
   */
  public BFacets getEnumFacets();

  /**
   * The Baja type standing for this interface in the type system.
   */
  public static final Type TYPE = Sys.loadType(BIEnum.class);

}
