package javax.baja.web;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.servlet.http.HttpSession;

/**
 * BClientEnvironments holds the client environments of the web
 * service.  A request gets the environment its session chose (through
 * the client environment servlet), else that of the first enabled
 * environment that accepts it, else the default environment.
 */
public class BClientEnvironments
  extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BClientEnvironments.class);

  public IWebEnv getWebEnv(WebOp op)
  {
    HttpSession session = op.getRequest().getSession(false);
    if (session != null)
    {
      // A choice stored in the session wins over matching; an attribute that is not an IWebEnv is
      // ignored.
      Object env = session.getAttribute("webenv");
      if (env instanceof IWebEnv) return (IWebEnv)env;
    }

    // Children are tried in order, and the first enabled one that accepts and gives an environment
    // wins.
    BClientEnvironment[] envs = (BClientEnvironment[])getChildren(BClientEnvironment.class);
    for (int i=0; i<envs.length; ++i)
    {
      if (envs[i].getStatus().isDisabled() || !envs[i].accepts(op)) continue;
      IWebEnv env = envs[i].getWebEnv(op);
      // An environment that accepts but gives null lets the next one try.
      if (env != null) return env;
    }
    return DEFAULT.getWebEnv(op);
  }

  /**
   * The default is not a child, so it is always reachable, whatever is disabled or removed.
   */
  static final BDefaultClientEnvironment DEFAULT = new BDefaultClientEnvironment();
}
