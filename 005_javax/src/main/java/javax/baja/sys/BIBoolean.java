package javax.baja.sys;

/**
 * BIBoolean is a Baja object which has a boolean value.
 */
public interface BIBoolean
  extends BInterface
{

  /**
   * Get the boolean value.
   */
  public boolean getBoolean();

  /**
   * Get the facets describing the boolean (for example its true and
   * false text).
   */
  public BFacets getBooleanFacets();

  /**
   * The Baja type standing for this interface in the type system.
   */
  public static final Type TYPE = Sys.loadType(BIBoolean.class);

}
