// Stands in for a part this project does not ship (javax.baja.driver.loadable).
package javax.baja.driver.loadable;

import javax.baja.sys.BStruct;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDownloadParameters is the argument of a device's download action (writing its
 * configuration from the station); drivers add their own choices.
 */
public class BDownloadParameters
  extends BStruct
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDownloadParameters.class);
}
