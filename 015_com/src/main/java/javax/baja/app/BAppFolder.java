package javax.baja.app;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAppFolder is a folder of apps, itself opened as an app.
 */
public abstract class BAppFolder
  extends BComponent
  implements BIAppFolder
{
  /**
   * A plain component, not a BApp, so it runs no licence check when it starts.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAppFolder.class);
}
