package javax.baja.agent;

import javax.baja.registry.TypeInfo;
import javax.baja.security.BPermissions;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;

/**
 * AgentInfo describes one agent that may be applied to an object:
 * its id, its type, the types it is registered on, how it is shown
 * and the permissions needed to use it.
 *
 * @see javax.baja.agent.AgentList
 */
public interface AgentInfo
{

  /**
   * Get the id which identifies this agent within an AgentList.
   */
  public String getAgentId();

  /**
   * Get the type of the agent.
   */
  public TypeInfo getAgentType();

  /**
   * Get the types this agent is registered on.
   */
  public TypeInfo[] getAgentOn();

  /**
   * Get the application name of the agent or null.
   */
  public String getAppName();

  /**
   * Get an instance of the agent.
   */
  public BObject getInstance();

  /**
   * Get the display name of the agent.
   */
  public String getDisplayName(Context cx);

  /**
   * Get the icon of the agent.
   */
  public BIcon getIcon(Context cx);

  /**
   * Get the permissions a user needs to use the agent.
   */
  public BPermissions getRequiredPermissions();

}
