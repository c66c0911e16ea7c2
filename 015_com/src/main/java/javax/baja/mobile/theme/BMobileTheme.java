package javax.baja.mobile.theme;

import javax.baja.naming.BOrd;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.mobile.BIMobileWebView;
import javax.baja.web.mobile.BMobileWebProfile;

/**
 * BMobileTheme is the base class for all mobile themes.
 */
public abstract class BMobileTheme 
  extends BSingleton
{

  /**
   * Returns the static TYPE; subclasses override with their own loaded type to be told apart as
   * distinct themes.
   */
  public Type getType() { return TYPE; }
  /**
   * Loaded once when the class initialises and shared by all callers.
   */
  public static final Type TYPE = Sys.loadType(BMobileTheme.class);
  
  /**
   * Gets a list of CSS resources required by this theme.
   * @param profile the current profile
   * @param theView the current view
   * @param cx the current context
   * @return array of BOrd for CSS resources
   */
  public abstract BOrd[] getCssResources(BMobileWebProfile profile, BIMobileWebView theView, Context cx);

}
