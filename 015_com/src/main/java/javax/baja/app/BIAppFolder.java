package javax.baja.app;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIAppFolder is an app component that holds apps (and folders of apps).
 */
public interface BIAppFolder
  extends BIAppComponent
{
  /**
   * A folder is itself an app component, so it can sit in a list of apps beside apps.
   */
  public static final Type TYPE = Sys.loadType(BIAppFolder.class);
}
