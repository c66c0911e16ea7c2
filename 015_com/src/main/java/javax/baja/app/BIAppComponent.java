package javax.baja.app;

import javax.baja.sys.BIcon;
import javax.baja.sys.BInterface;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIAppComponent is a component that a user opens as an app: it has a
 * name and an icon of its own to show in a list of apps.
 */
public interface BIAppComponent
  extends BInterface
{
  /**
   * The name shown for the app in a list of apps, for the given context.
   */
  public String getAppDisplayName(Context cx);

  /**
   * The icon shown beside that name.
   */
  public BIcon getAppDisplayIcon();

  public static final Type TYPE = Sys.loadType(BIAppComponent.class);
}
