package javax.baja.sys;

/**
 * BIMixIn is a value added to a component as a dynamic property to
 * extend it; the property takes its display name from the mix-in.
 */
public interface BIMixIn
  extends BInterface
{

  /**
   * Get the display name of the property holding this mix-in.
   */
  public String getDisplayNameInParent(Context cx);

  /**
   * The Baja type standing for this interface in the type system.
   */
  public static final Type TYPE = Sys.loadType(BIMixIn.class);

}
