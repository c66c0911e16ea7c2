package javax.baja.web;

import javax.baja.agent.AgentInfo;
import javax.baja.sys.BInterface;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeConfig;

/**
 * The interface of objects controlling the presentation aspects of Baja web requests.
 *
 */
public interface BIWebProfile
    extends BInterface, BTypeConfig.IConfigurable
{
  /**
   * Get the module names for the appplications available through this profile.
   */
  public abstract String[] getAppNames();

  /**
   * Returns true if this profile can create a view to handle the
   * specified web op.
   *
   */
  public abstract boolean hasView(BObject webOp, AgentInfo info);

  /** @exclude */
  public static final Type TYPE = Sys.loadType(BIWebProfile.class);

}
