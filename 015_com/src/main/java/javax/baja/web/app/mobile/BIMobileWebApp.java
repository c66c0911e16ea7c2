package javax.baja.web.app.mobile;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIMobileWebApp is an app offered on the mobile pages.
 */
public interface BIMobileWebApp
  extends BInterface
{
  /**
   * A marker: it declares no methods, only the type that marks an app as a mobile one.
   */
  public static final Type TYPE = Sys.loadType(BIMobileWebApp.class);
}
