package javax.baja.web.app.mobile;

import javax.baja.sys.BAbstractService;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Helpers of the mobile apps.
 */
public final class MobileWebAppUtil
{
  /**
   * True if the station has the app of the type and it is operational
   * (started, enabled, licensed).
   */
  public static boolean isAppOperational(Type appType, Context cx)
  {
    try
    {
      // A missing service gives false here instead of an exception.
      BComponent app = Sys.getService(appType);
      // A service that is not a BAbstractService never counts as operational.
      return app instanceof BAbstractService && ((BAbstractService)app).isOperational();
    }
    catch (ServiceNotFoundException e)
    {
      return false;
    }
  }

  private MobileWebAppUtil() {}
}
