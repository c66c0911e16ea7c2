package javax.baja.web.mobile;

import javax.baja.agent.BIAgent;
import javax.baja.naming.BOrd;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BMobileWebViewExt, registered as an agent on a mobile profile, adds
 * style sheets and scripts to the head of the profile's pages.
 */
public abstract class BMobileWebViewExt
  extends BSingleton
  implements BIAgent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMobileWebViewExt.class);

  /**
   * Takes both the profile and the view, so the style sheets added may differ from page to page.
   */
  public abstract BOrd[] getCssResources(BMobileWebProfile profile, BIMobileWebView view, Context cx);

  /**
   * Like getCssResources, but for the scripts added to the same head.
   */
  public abstract BOrd[] getJavaScriptResources(BMobileWebProfile profile, BIMobileWebView view, Context cx);
}
