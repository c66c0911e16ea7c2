package javax.baja.web.mobile;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.BAbstractPxView;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BIWebProfile;

/**
 * BMobileWebProfile is the base of the web profiles that serve the
 * mobile views (BIMobileWebView) to phones and tablets; the mobile part
 * holds the profile itself and the settings it keeps.
 */
public abstract class BMobileWebProfile
  extends BObject
  implements BIWebProfile
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMobileWebProfile.class);

  /**
   * The pages of a mobile profile are those of the "mobile" app.
   */
  public String[] getAppNames()
  {
    // A new array is made on each call, so a caller may change it without affecting the profile.
    return new String[] { "mobile" };
  }

  /**
   * The agents a mobile client may open: the mobile views and the px
   * views (of which the profile keeps those it draws, see hasView).
   */
  public AgentFilter getMobileAgentFilter(Context cx)
  {
    // A filter is built on each call, and the context is not consulted; an agent of either type
    // passes.
    return AgentFilter.or(AgentFilter.is(BIMobileWebView.TYPE), AgentFilter.is(BAbstractPxView.TYPE));
  }
}
