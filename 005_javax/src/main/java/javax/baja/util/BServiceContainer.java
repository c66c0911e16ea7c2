package javax.baja.util;

import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BServiceContainer is a component which is itself a service and
 * can be used to organize components as services.
 *
 * @see javax.baja.sys.BIService
 */
public class BServiceContainer
  extends BComponent
  implements BIService
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }


  /**
   * Static Type reference.
   */
  public static final Type TYPE;
  static  {
    TYPE = Sys.loadType(BServiceContainer.class);
  }

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  ////////////////////////////////////////////////////////////////
  // BIService
  ////////////////////////////////////////////////////////////////

  /**
   * BServiceContainer registers as a service of its own type.
   */
  public Type[] getServiceTypes()
  {
    // The container is found through the service lookup under its own type only, not the types of
    // its children.
    return new Type[] { TYPE };
  }

  /**
   * Starting and stopping need no work of their own here.
   */
  public void serviceStarted() throws Exception {}
  public void serviceStopped() throws Exception {}

  ////////////////////////////////////////////////////////////////
  // Icon
  ////////////////////////////////////////////////////////////////

  public BIcon getIcon() { return icon; }

  /**
   * Shared by all instances, loaded once with the class.
   */
  private static final BIcon icon = BIcon.std("gears.png");
}
